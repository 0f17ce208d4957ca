/*
 * Shows the launcher layout and sends both of its buttons to one click handler. btnPlay opens
 * TalkingPuppiesActivity and btnSettings opens TalkingPuppiesPreferenceActivity, each started on
 * top of this activity, which stays in the back stack.
 */
package com.ixtanor.talkingpuppies.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixtanor.talkingpuppies.R;
import com.ixtanor.talkingpuppies.wallpaper.TalkingPuppiesPreferenceActivity;

/**
 * The menu the splash opens: one button to the puppies screen, one to the settings.
 */
public class LauncherActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        // Both buttons share this activity as listener, so onClick tells them apart by view id.
        findViewById(R.id.btnPlay).setOnClickListener(this);
        findViewById(R.id.btnSettings).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPlay:
                startActivity(new Intent(this, TalkingPuppiesActivity.class));
                break;
            case R.id.btnSettings:
                startActivity(new Intent(this, TalkingPuppiesPreferenceActivity.class));
                break;
        }
    }
}
