/*
 * Base activity that ties screens to HockeyApp. On dev or test builds, usage tracking runs between
 * onResume and onPause; subclasses call checkForCrashes to register crash reporting with the app
 * id chosen for the current build kind.
 */
package com.lorvidex.neurozoid.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.lorvidex.neurozoid.util.ProcessException;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.Tracking;

public class ActivityBase extends ActionBarActivity {
    private static final String HOCKEY_APP_ID_DEV = "HOCKEY_APP_ID_DEV_PLACEHOLDER";
    private static final String HOCKEY_APP_ID_RELEASE = "HOCKEY_APP_ID_RELEASE_PLACEHOLDER";
    private static final String HOCKEY_APP_ID_TEST = "HOCKEY_APP_ID_TEST_PLACEHOLDER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ProcessException.isDevBuild() || ProcessException.isTestBuild()) {
            Tracking.startUsage(this);
        }
    }

    @Override
    protected void onPause() {

        // Mirrors the check in onResume, so each startUsage on a dev or test build is paired with
        // a stopUsage.
        if (ProcessException.isDevBuild() || ProcessException.isTestBuild()) {
            Tracking.stopUsage(this);
        }

        super.onPause();
    }

    /**
     * Checks dev, then test, then release, so the first match wins. When none of the three checks
     * holds it returns null, and checkForCrashes passes that null straight to
     * CrashManager.register.
     */
    public static String getHocketAppId() {
        if (ProcessException.isDevBuild()) {
             return HOCKEY_APP_ID_DEV;
        }
        else if (ProcessException.isTestBuild()) {
            return HOCKEY_APP_ID_TEST;
        }
        else if (ProcessException.isReleaseBuild()) {
            return HOCKEY_APP_ID_RELEASE;
        }

        return null;
    }

    protected void checkForCrashes() {
        CrashManager.register(this, getHocketAppId());
    }
}
