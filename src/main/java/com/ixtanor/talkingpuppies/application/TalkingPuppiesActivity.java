/*
 * Hosts the puppy animation view and eight image buttons. Button presses are routed to the view by
 * number, and buttons are hidden or shown as the view reports animation changes. Animations 7 to
 * 12 form a mode where only button 5 is visible. In that mode, back and the view's ad callback
 * request interstitials through AdsWrapper, and back presses button 5 instead of leaving.
 * Lifecycle events are forwarded to AdsWrapper, and the view gets onVisibilityChanged with 1 on
 * pause, stop, destroy and back-out, or with View.VISIBLE on resume.
 */
package com.ixtanor.talkingpuppies.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.tellato.android.ads.AdsWrapper;
import com.tellato.android.ads.EndAdListener;
import com.ixtanor.talkingpuppies.R;
import com.ixtanor.talkingpuppies.cosmicmobile.lw.helpers.AdHelper;
import com.ixtanor.talkingpuppies.crosspromo.CrossPromoActivity;
import com.ixtanor.talkingpuppies.crosspromo.CrossPromoConsts;

public class TalkingPuppiesActivity extends Activity implements View.OnClickListener, TalkingPuppiesView.OnAnimationChangedListener, TalkingPuppiesView.OnShowAdvListener {

    /**
     * The animation view. onBackPressed and OnShowAdv read its currentAnimation field directly to
     * decide what to do.
     */
    TalkingPuppiesView TalkingPuppies;

    /**
     * Button 5 is shown only during animations 7 to 12. The other seven are shown in every other
     * listed animation.
     */
    ImageButton button1, button2, button3, button4, button5, button6, button7, button8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talkingpuppies);

        TalkingPuppies = findViewById(R.id.puppiesDrawableView);
        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);
        button4 = findViewById(R.id.button4);
        button5 = findViewById(R.id.button5);
        button6 = findViewById(R.id.button6);
        button7 = findViewById(R.id.button7);
        button8 = findViewById(R.id.button8);

        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button7.setOnClickListener(this);
        button8.setOnClickListener(this);

        // Button 5 starts hidden, matching the normal button set, until OnAnimationChanged
        // switches the set.
        button5.setVisibility(View.INVISIBLE);

        // This activity receives both view callbacks, each with an animation number.
        TalkingPuppies.setOnAnimationChangedListener(this);
        TalkingPuppies.setOnShowAdvListener(this);

        AdHelper.initAds(this);
    }

    @Override
    public void onClick(View v) {
        // Button 1 opens the app wall. Buttons 2 to 8 pass their own number to the view, so button
        // 6 sends 6. Button 5 also requests an interstitial before passing 5.
        switch (v.getId()) {
            case R.id.button1://AppWall
                redirectToAppWall();
                break;
            case R.id.button2:
                TalkingPuppies.onButtonPressed(2);
                break;
            case R.id.button3:
                TalkingPuppies.onButtonPressed(3);
                break;
            case R.id.button4:
                TalkingPuppies.onButtonPressed(4);
                break;
            case R.id.button5:
                AdsWrapper.loadInterstitial(this);
                TalkingPuppies.onButtonPressed(5);
                break;
            case R.id.button6:
                TalkingPuppies.onButtonPressed(6);
                break;
            case R.id.button7:
                TalkingPuppies.onButtonPressed(7);
                break;
            case R.id.button8:
                TalkingPuppies.onButtonPressed(8);
                break;
        }

    }

    private void redirectToAppWall() {
        Intent crossPromoIntent = new Intent(this, CrossPromoActivity.class);
        // attachTo adds the wall selection to the intent, so it must run before startActivity.
        CrossPromoConsts.APPLICATION_WALLS.WALL_APPLICATION.attachTo(crossPromoIntent);
        startActivity(crossPromoIntent);
    }

    @Override
    public void OnAnimationChanged(int animationNumber) {
        {
            // Animations 0–6 and 13–20 show the normal set with button 5 hidden, and 7–12 show
            // only button 5. Any other number, such as 21, matches no case and leaves visibility
            // as it was.
            switch (animationNumber) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    button1.setVisibility(View.VISIBLE);
                    button2.setVisibility(View.VISIBLE);
                    button3.setVisibility(View.VISIBLE);
                    button4.setVisibility(View.VISIBLE);
                    button5.setVisibility(View.INVISIBLE);
                    button6.setVisibility(View.VISIBLE);
                    button7.setVisibility(View.VISIBLE);
                    button8.setVisibility(View.VISIBLE);
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    button1.setVisibility(View.INVISIBLE);
                    button2.setVisibility(View.INVISIBLE);
                    button3.setVisibility(View.INVISIBLE);
                    button4.setVisibility(View.INVISIBLE);
                    button5.setVisibility(View.VISIBLE);
                    button6.setVisibility(View.INVISIBLE);
                    button7.setVisibility(View.INVISIBLE);
                    button8.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In animations 7 to 12, back sends button 5 to the view and requests an end interstitial
        // with an empty listener, so the activity stays open. For example, with currentAnimation
        // 9, back does not finish.
        if (TalkingPuppies.currentAnimation == 7
                || TalkingPuppies.currentAnimation == 8
                || TalkingPuppies.currentAnimation == 9
                || TalkingPuppies.currentAnimation == 10
                || TalkingPuppies.currentAnimation == 11
                || TalkingPuppies.currentAnimation == 12) {
            TalkingPuppies.onButtonPressed(5);
            AdsWrapper.loadInterstitialEnd(this, new EndAdListener() {
                @Override
                public void onClick() {
                }
            });
        } else {
            // Outside that range, back leaves normally and the view gets 1 before finish.
            super.onBackPressed();
            TalkingPuppies.onVisibilityChanged(1);
            finish();
        }

    }

    @Override
    protected void onStop() {
        // On stop, pause and destroy the ads wrapper is called before super and the view after it.
        // On start and resume, super runs first.
        AdsWrapper.onStop(this);
        super.onStop();
        TalkingPuppies.onVisibilityChanged(1);
    }

    @Override
    protected void onPause() {
        AdsWrapper.onPause(this);
        super.onPause();
        TalkingPuppies.onVisibilityChanged(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdsWrapper.onResume(this);
        // Resume is the only callback that passes View.VISIBLE; every other call here passes 1.
        TalkingPuppies.onVisibilityChanged(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdsWrapper.onStart(this);
    }

    @Override
    protected void onDestroy() {
        AdsWrapper.onDestroy(this);
        super.onDestroy();
        TalkingPuppies.onVisibilityChanged(1);
    }

    @Override
    public void OnShowAdv(int animationNumber) {
        // The view's currentAnimation is tested against the same 7–12 range as onBackPressed, so
        // ad requests from outside that mode load nothing.
        if (TalkingPuppies.currentAnimation == 7
                || TalkingPuppies.currentAnimation == 8
                || TalkingPuppies.currentAnimation == 9
                || TalkingPuppies.currentAnimation == 10
                || TalkingPuppies.currentAnimation == 11
                || TalkingPuppies.currentAnimation == 12) {
            AdsWrapper.loadInterstitial(this);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
