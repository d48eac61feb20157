package com.valrevio.dialog;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

/**
 * The launcher activity. It starts the notify client and tells it whether the app is visible, so
 * notifications are posted only while the app is in the background.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AgentNotifyClient.ensureStarted(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AgentNotifyClient.setAppVisible(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AgentNotifyClient.setAppVisible(false);
    }
}
