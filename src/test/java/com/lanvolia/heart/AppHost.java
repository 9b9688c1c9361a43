/*
 * Drives the app under Robolectric the way a launcher and a user would. launch resolves the
 * launcher activity, and start builds any explicit intent through a full create-to-resume cycle.
 * follow picks up the next in-app activity the app asked to start, and allowPermissions answers a
 * pending permission request. Each step ends with idle, which runs the main looper's due tasks, so
 * the app's posted work is done before the caller reads the screen through texts or presses views
 * through click.
 */
package com.lanvolia.heart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Plays the host's part under Robolectric: launches the app as the launcher does and follows its screens. */
public final class AppHost {

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the manifest names for MAIN / LAUNCHER. */
    public static Activity launch() throws ClassNotFoundException {
        // Limiting the query to the app's package keeps other launcher activities out; with no
        // match, found.get(0) throws.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(intent, 0);
        String name = found.get(0).activityInfo.name;
        intent.setClassName(app(), name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name a component, because its class name is loaded directly; an implicit
        // intent fails here.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, post-create and resume and makes the window visible, so the
        // views can be read straight away.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle(0);
        return controller.get();
    }

    /** Answers the app's last permission request as a user allowing all of it; a start that asked none passes. */
    public static void allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        // Granting at the app level before the callback means permission checks made inside the
        // callback already see the permissions as held.
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = PackageManager.PERMISSION_GRANTED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(0);
    }

    /** Lets the given time pass on the main thread. */
    public static void idle(long millis) {
        // idle(0) runs only tasks that are already due; delayed tasks wait until a later call
        // moves the clock past them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Starts the next activity of the app that the app asked for, passing over intents that name none (the
     * permission request, the host's own screens), or returns null when it asked for none.
     */
    public static Activity follow() throws ClassNotFoundException {
        Intent next;
        do {
            // Each call removes one intent from the recorded queue, so skipped intents are gone
            // for any later call.
            next = shadowOf(app()).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null
                || !next.getComponent().getPackageName().equals(app().getPackageName())));
        return next == null ? null : start(next);
    }

    /** Clicks the view with the given id and lets the app react. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    /** The texts a user sees on the activity's screen. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A GONE or INVISIBLE view ends the walk at that point, so its children's texts are left
        // out too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; the walk is depth-first, so texts come out in layout order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
