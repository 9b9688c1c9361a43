// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.model.controlMode.imp.ComplexCmd;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * A fragment that is a mediator on the bus, from onCreateView (layout, @EWidget binding,
 * registNotifications(), initView()) to onDestroyView.
 */
public abstract class BaseFragment extends Fragment implements Facede.Mediator {

    protected final String mediatorName = Injector.name(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = Injector.layout(getClass());
        View view = layout != 0 ? inflater.inflate(layout, container, false) : null;
        if (view != null) {
            Injector.inject(this, view);
        }
        Facede.getInstance().registerMediator(mediatorName, this);
        registNotifications();
        initView(view, savedInstanceState);
        return view;
    }

    @Override
    public void onDestroyView() {
        removeNotifications();
        Facede.getInstance().removeMediator(mediatorName);
        super.onDestroyView();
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
        startActivity(new Intent(getActivity(), cls));
    }

    public void showToast(int resId) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(String text) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }
}
