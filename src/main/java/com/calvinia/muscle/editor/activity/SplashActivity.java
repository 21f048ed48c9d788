/*
 * Launch screen that shows SplashDialog while the stored count under splash_show_vision is below
 * 14, then moves on to MainActivity. When the dialog finishes it writes 14, so every later launch
 * goes straight to MainActivity.
 */
package com.calvinia.muscle.editor.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.dialog.SplashDialog;

public class SplashActivity extends AppCompatActivity {

    private String prefsName = "splash_date";
    private String showCountKey = "splash_show_vision";
    private SplashDialog splashDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        int showVision = 14;
        // A missing key reads as 0, so the first run always shows the dialog.
        if (prefs.getInt(showCountKey, 0) < showVision) {
            splashDialog = new SplashDialog(this);
            splashDialog.setListener(new SplashDialog.SplashDialogListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                    // commit writes synchronously, so the value is saved before this activity
                    // finishes.
                    prefs.edit().putInt(showCountKey, showVision).commit();
                    MainActivity.launch(SplashActivity.this);
                    finish();
                }
            });
            splashDialog.show();
        } else {
            MainActivity.launch(this);
            finish();
        }
    }
}
