package com.lorvidex.neurozoid.activity;

import android.os.Bundle;
import android.view.Window;

/**
 * ActivityBase without the action bar. The feature must be requested before super.onCreate,
 * while the AppCompat decor is not yet installed.
 */
public class ActivityBaseNoActionBar extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }
}
