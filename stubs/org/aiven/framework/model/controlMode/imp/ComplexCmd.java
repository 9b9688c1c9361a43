// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.model.controlMode.imp;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * A command registered on the bus under a name. The one registered instance serves every request;
 * its result is sent back with addComplexResult.
 */
public abstract class ComplexCmd {

    public interface OnRunInNewThread<T> {
        T run(Object obj);
    }

    private volatile INotification request;

    public abstract void excute(INotification notification);

    /** Gets what OnRunInNewThread.run returned (or the proxy's Response), on the worker thread. */
    public void handleCompleted(Object result) {
    }

    /** Called by the bus; a failure goes to the sender's handleException. */
    public void runCommand(INotification notification) {
        request = notification;
        try {
            excute(notification);
        } catch (RuntimeException e) {
            Facede.getInstance().handleException(notification, e);
        }
    }

    public <T> void doRunNewThread(final Object param, final OnRunInNewThread<T> task) {
        final INotification req = request;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handleCompleted(task.run(param));
                } catch (RuntimeException e) {
                    Facede.getInstance().handleException(req, e);
                }
            }
        }).start();
    }

    public void addComplexResult(Notification result) {
        Facede.getInstance().sendNotification(result);
    }
}
