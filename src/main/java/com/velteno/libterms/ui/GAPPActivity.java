/*
 * Loads the stored shared config only to learn which resource package holds the layout. It then
 * schedules its own finish on a handler, and onDestroy removes that pending finish so it cannot
 * run once the activity is gone.
 */
package com.velteno.libterms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.velteno.libterms.config.SharedData;

/**
 * Shows the game health advisory (layout "velteno_gapp" in the resource package) for the intent's
 * "healthAdvisoryDisplayMillis", then finishes.
 */
public class GAPPActivity extends Activity {
    /**
     * Created during construction, so it is bound to the main looper the activity runs on.
     */
    private final Handler handler = new Handler();

    private final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedData sharedData = new SharedData(getApplicationContext());
        sharedData.loadStoredConfig();
        setContentView(getResources().getIdentifier("velteno_gapp", "layout",
                sharedData.getResourcePackageNameOrDefault()));
        // Without the extra, the advisory stays for 1000 ms.
        handler.postDelayed(finishTask, getIntent().getLongExtra("healthAdvisoryDisplayMillis", 1000L));
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(finishTask);
        super.onDestroy();
    }
}
