/*
 * Base for the app's screens that keeps Application informed of them. Each is added to
 * Application's activity list on create and removed on destroy, and setShow is set true on resume
 * and false on pause.
 */
package com.yw.deest;

import android.app.Activity;
import android.os.Bundle;

import com.yw.utils.Application;

public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Application.getInstance().setShow(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Application.getInstance().setShow(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Application.getInstance().removeActivity(this);
    }
}
