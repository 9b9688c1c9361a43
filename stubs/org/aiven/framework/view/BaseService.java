// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.view;

import android.app.Service;
import android.content.Intent;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * A service that is a mediator on the bus from onCreate to onDestroy.
 */
public abstract class BaseService extends Service implements Facede.Mediator {

    protected final String mediatorName = Injector.name(this);

    @Override
    public void onCreate() {
        super.onCreate();
        Facede.getInstance().registerMediator(mediatorName, this);
        registNotifications();
    }

    @Override
    public void onDestroy() {
        removeNotifications();
        Facede.getInstance().removeMediator(mediatorName);
        super.onDestroy();
    }

    public abstract String[] listNotificationInterests();

    public abstract void handNotification(INotification notification);

    public void handleException(SoftException e) {
    }

    public void registNotifications() {
    }

    public void removeNotifications() {
    }

    public int init(Intent intent) {
        return 0;
    }

    public void setFullScreen() {
    }

    public void quitFullScreen() {
    }

    public void sendNotification(Notification notification) {
        Facede.getInstance().sendNotification(notification);
    }
}
