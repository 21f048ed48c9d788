/*
 * Base activity that paints a white window background and, when the system recreates it from saved
 * state, sends the user back to MainActivity and closes every other tracked activity. isGone gives
 * callers a single check for an activity that is finishing or already destroyed.
 */
package com.calvinia.muscle.editor.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calvinia.muscle.editor.helper.ActivityHistory;

public class BaseLaunchActivity extends AppCompatActivity {

    /**
     * Relaunches the main page when the activity is recreated from a saved state.
     */
    protected void relaunchMain(final Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity in the task and drops the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        ActivityHistory.finishAllExcept(MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        //重启主页面
        relaunchMain(savedInstanceState);
    }

    public boolean isGone() {
        return isFinishing() || isDestroyed();
    }
}
