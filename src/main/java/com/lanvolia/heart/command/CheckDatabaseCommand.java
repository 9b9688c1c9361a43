/*
 * Runs the database check on a worker thread and publishes a one-key map. The notification is held
 * in a field so handleCompleted can address the reply to the requesting mediator.
 */
package com.lanvolia.heart.command;

import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.HashMap;

import org.aiven.framework.controller.database.FinalDb;
import org.aiven.framework.model.controlMode.imp.ComplexCmd;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * 启动时打开本地数据库（首次使用时创建），回复 RES_CHECK_DATABASE {"SUCCESS": 能否读取}。
 */
public class CheckDatabaseCommand extends ComplexCmd {
    private INotification notification;

    @Override
    public void excute(INotification notification) {
        this.notification = notification;
        doRunNewThread(notification.getObj(), new OnRunInNewThread<Object>() {
            @Override
            public Object run(Object obj) {
                boolean ok = false;
                try {
                    FinalDb db = MelsaviaMyApplication.sharedInstance().getFinalDb();
                    // A trivial query shows that the database opens and answers. A null db, a null
                    // result or any exception leaves ok false.
                    ok = db != null && db.findDbModelBySQL("select 1 as ok") != null;
                } catch (Exception e) {
                    // Errors are only printed; the caller learns of them only through SUCCESS
                    // being false.
                    e.printStackTrace();
                }
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("SUCCESS", ok);
                return result;
            }
        });
    }

    @Override
    public void handleCompleted(Object obj) {
        addComplexResult(new Notification("RES_CHECK_DATABASE", notification.getMediatorName(), obj));
    }
}
