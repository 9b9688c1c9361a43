// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.controller.control.imp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aiven.framework.model.controlMode.imp.ComplexCmd;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * The notification bus. A notification runs the command last registered under its name, and reaches
 * (on the main thread) every registered mediator whose listNotificationInterests() names it.
 */
public class Facede {

    /** What BaseActivity, BaseFragment and BaseService are to the bus. */
    public interface Mediator {
        String[] listNotificationInterests();

        void handNotification(INotification notification);

        void handleException(SoftException e);
    }

    private static final class Reg {
        final String owner;
        final String name;
        final ComplexCmd cmd;

        Reg(String owner, String name, ComplexCmd cmd) {
            this.owner = owner;
            this.name = name;
            this.cmd = cmd;
        }
    }

    private static Facede instance;
    private final Map<String, Mediator> mediators = new ConcurrentHashMap<>();
    private final List<Reg> commands = new ArrayList<>();

    public static synchronized Facede getInstance() {
        if (instance == null) {
            instance = new Facede();
        }
        return instance;
    }

    public void registerMediator(String mediatorName, Mediator mediator) {
        mediators.put(mediatorName, mediator);
    }

    /** Drops the mediator and every command it registered. */
    public void removeMediator(String mediatorName) {
        mediators.remove(mediatorName);
        synchronized (commands) {
            for (Iterator<Reg> it = commands.iterator(); it.hasNext(); ) {
                if (it.next().owner.equals(mediatorName)) {
                    it.remove();
                }
            }
        }
    }

    public void registerCommand(String owner, String name, ComplexCmd cmd) {
        synchronized (commands) {
            removeCommand(owner, name);
            commands.add(new Reg(owner, name, cmd));
        }
    }

    public void removeCommand(String owner, String name) {
        synchronized (commands) {
            for (Iterator<Reg> it = commands.iterator(); it.hasNext(); ) {
                Reg r = it.next();
                if (r.owner.equals(owner) && r.name.equals(name)) {
                    it.remove();
                }
            }
        }
    }

    public void sendNotification(final Notification notification) {
        ComplexCmd cmd = null;
        synchronized (commands) {
            for (Reg r : commands) {
                if (r.name.equals(notification.getName())) {
                    cmd = r.cmd;
                }
            }
        }
        if (cmd != null) {
            cmd.runCommand(notification);
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (Mediator m : mediators.values()) {
                    String[] names = m.listNotificationInterests();
                    if (names != null && Arrays.asList(names).contains(notification.getName())
                            && mediators.containsValue(m)) {
                        m.handNotification(notification);
                    }
                }
            }
        });
    }

    /** A failed command: the mediator that sent the request gets handleException. */
    public void handleException(INotification request, Throwable e) {
        Log.w("Facede", "command failed: " + (request == null ? null : request.getName()), e);
        String name = request == null ? null : request.getMediatorName();
        final Mediator m = name == null ? null : mediators.get(name);
        if (m != null) {
            final SoftException se = new SoftException(e);
            post(new Runnable() {
                @Override
                public void run() {
                    m.handleException(se);
                }
            });
        }
    }

    private void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
