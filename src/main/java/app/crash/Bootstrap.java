/*
 * Registers activity lifecycle callbacks on the Application, so that currentActivity holds the
 * most recently resumed activity and is cleared when that same activity pauses. If the application
 * context is not an Application, nothing is registered and getCurrentActivity keeps returning
 * null. The reference is weak, so it does not keep an activity reachable.
 */
package app.crash;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Follows the host app's activities, so that a report can name the page on screen.
 */
public class Bootstrap {
    /**
     * Written by lifecycle callbacks on the main thread and read by whichever thread builds a
     * report.
     */
    public static volatile WeakReference<Activity> currentActivity;

    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        if (!(appContext instanceof Application)) {
            Logger.warn("no application, page names are not followed");
            return;
        }
        ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Each resume replaces the reference.
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Clears only when the pausing activity is the one held, so a pause of any other
                // activity leaves the current one in place.
                if (getCurrentActivity() == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * The resumed Activity, or null when there is none.
     */
    public static Activity getCurrentActivity() {
        // Reads the field once so that the check and get() use the same reference; get() still
        // returns null once the activity is collected.
        WeakReference<Activity> reference = currentActivity;
        return reference == null ? null : reference.get();
    }
}
