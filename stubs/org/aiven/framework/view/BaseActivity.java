// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.model.controlMode.imp.ComplexCmd;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * A screen that is a mediator on the bus. onCreate sets the @ELayout layout, binds @EWidget fields,
 * registers, calls registNotifications() and then initView(); onDestroy unregisters.
 */
public abstract class BaseActivity extends FragmentActivity implements Facede.Mediator {

    protected final String mediatorName = Injector.name(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layout = Injector.layout(getClass());
        if (layout != 0) {
            setContentView(layout);
        }
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        View view = content.getChildCount() > 0 ? content.getChildAt(0) : content;
        Injector.inject(this, getWindow().getDecorView());
        Facede.getInstance().registerMediator(mediatorName, this);
        registNotifications();
        initView(view, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        removeNotifications();
        Facede.getInstance().removeMediator(mediatorName);
        super.onDestroy();
    }

    public abstract void initView(View view, Bundle savedInstanceState);

    public abstract String[] listNotificationInterests();

    public abstract void handNotification(INotification notification);

    public void handleException(SoftException e) {
    }

    public void registNotifications() {
    }

    public void removeNotifications() {
    }

    public void sendNotification(Notification notification) {
        Facede.getInstance().sendNotification(notification);
    }

    public void registNotification(String name, ComplexCmd cmd) {
        Facede.getInstance().registerCommand(mediatorName, name, cmd);
    }

    public void removeNotification(String name) {
        Facede.getInstance().removeCommand(mediatorName, name);
    }

    public void changeView(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
