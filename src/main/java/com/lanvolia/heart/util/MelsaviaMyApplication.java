/*
 * Application subclass holding the app-wide objects that other helpers reach through
 * sharedInstance(). These are the lazily loaded Session, the lazily opened FinalDb, the bracelet
 * StateModel and the list of open activities. onCreate sets the instance first, picks the download
 * folder and registers the command relay. The session and database getters are synchronized, so
 * callers on any thread get one shared object.
 */
package com.lanvolia.heart.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.lanvolia.heart.model.Session;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.controller.database.FinalDb;
import org.aiven.framework.controller.util.imp.FrameworkApplication;
import org.aiven.framework.model.controlMode.imp.ComplexCmd;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: the shared session, the bracelet's connection state, the database and the
 * list of open screens. It relays every CMD_PROJECT_PUBLIC on the bus to all listeners as
 * RES_PROJECT_PUBLIC with the same type and object.
 */
public class MelsaviaMyApplication extends FrameworkApplication {

    public static final String DB_NAME = "Sport.db";
    /** Where downloads such as the app update are saved (the app's external files folder). */
    public static String DATA_BASE_SAVE_PATH;

    private static MelsaviaMyApplication instance;

    private Session session;
    private FinalDb finalDb;
    private boolean test;
    private final StateModel stateModel = new StateModel();
    /**
     * Returned as is by getActivityListInstance, so callers change this very list.
     */
    private final List<Activity> activityList = new ArrayList<>();

    /** The bracelet's runtime state. */
    public static class StateModel {
        /**
         * These fields are volatile, so a value written on one thread is seen by readers on other
         * threads.
         */
        private volatile boolean connect;
        private volatile boolean binding;
        private volatile boolean findPhone;
        private volatile boolean selfOpenCamera;

        public boolean isConnect() {
            return connect;
        }

        public void setConnect(boolean connect) {
            this.connect = connect;
        }

        public boolean isBinding() {
            return binding;
        }

        public void setIsBinding(boolean binding) {
            this.binding = binding;
        }

        public void setFindPhone(boolean findPhone) {
            this.findPhone = findPhone;
        }

        public void setSelfOpenCamera(boolean selfOpenCamera) {
            this.selfOpenCamera = selfOpenCamera;
        }
    }

    public static MelsaviaMyApplication sharedInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate, so sharedInstance() already returns this object during the
        // framework's own setup.
        instance = this;
        super.onCreate();
        File dir = getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // files folder is used in that case.
        DATA_BASE_SAVE_PATH = (dir != null ? dir : getFilesDir()).getAbsolutePath();
        Facede.getInstance().registerCommand(getClass().getName(), "CMD_PROJECT_PUBLIC", new ComplexCmd() {
            @Override
            public void excute(INotification notification) {
                // The mediator name, type and object are passed on unchanged; only the
                // notification name changes to the response.
                addComplexResult(new Notification("RES_PROJECT_PUBLIC", notification.getMediatorName(),
                        notification.getType(), notification.getObj()));
            }
        });
    }

    /** The current session, never null: the stored one, or a new empty one. */
    public synchronized Session getSession() {
        // Loaded only once. After setSession(null), the next call reloads from SessionHelper, and
        // an empty Session is created if nothing is stored.
        if (session == null) {
            session = SessionHelper.getSession(this);
            if (session == null) {
                session = new Session();
            }
        }
        return session;
    }

    /** Replaces the session and stores it. */
    public synchronized void setSession(Session session) {
        this.session = session;
        // putObject serializes the session, so the stored copy is a snapshot. Later changes to the
        // object are not saved until setSession runs again. A null session removes the stored key.
        PrefsUtil.putObject(this, SessionHelper.KEY, session);
    }

    public StateModel getStateModel() {
        return stateModel;
    }

    public synchronized FinalDb getFinalDb() {
        if (finalDb == null) {
            finalDb = FinalDb.create(this, DB_NAME);
        }
        return finalDb;
    }

    public boolean isBluetoohEnable() {
        // getDefaultAdapter returns null on devices without Bluetooth, and that case counts as
        // disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public List<Activity> getActivityListInstance() {
        return activityList;
    }

    /** Finishes every open screen. */
    public void clearAllActView(Activity current) {
        // Iterates over a copy, so the list can change while screens finish without breaking the
        // loop. Screens that are already finishing are skipped.
        for (Activity activity : new ArrayList<>(activityList)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public boolean isTest() {
        return test;
    }

    public void setTest(boolean test) {
        this.test = test;
    }
}
