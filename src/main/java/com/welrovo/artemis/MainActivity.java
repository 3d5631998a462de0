package com.welrovo.artemis;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: starts the engine's NativeActivity only when the device passes RootChecker.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (RootChecker.pass(this)) {
            startActivity(new Intent(this, NativeActivity.class));
        } else {
            RootChecker.info(this);
        }
        // finish() runs on both paths, so the launcher never stays behind after starting the
        // engine or refusing.
        finish();
    }
}
