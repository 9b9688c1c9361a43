/*
 * Singleton whose only job is to record one usage event through ActivityRecorder each time the
 * mirror screen opens.
 */
package com.lanvolia.heart.util;

/**
 * 遥控拍照（镜子界面）的使用统计：每次打开记一次操作计数（actCode6）。
 */
public class MirrorManager {
    private static MirrorManager instance;

    public static synchronized MirrorManager getInstance() {
        if (instance == null) {
            instance = new MirrorManager();
        }
        return instance;
    }

    public void onMirrorOpened() {
        // A fresh recorder is made for each call, and actCode6 is read from that instance.
        ActivityRecorder recorder = new ActivityRecorder();
        recorder.recordActivity(MelsaviaMyApplication.sharedInstance(), recorder.actCode6);
    }
}
