/*
 * Builds the wallpaper settings screen from the XML resource plus rows added in code: a sound
 * checkbox, a background list whose summary shows the chosen label, cross-promo links, an
 * other-apps link and a trademark category. onCreate sets up ads after the rows are added. The
 * lifecycle callbacks forward to AdsWrapper, and a back press goes through an end interstitial
 * whose listener finishes the activity.
 */
package com.ixtanor.talkingpuppies.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;

import com.tellato.android.ads.AdsWrapper;
import com.tellato.android.ads.EndAdListener;
import com.ixtanor.talkingpuppies.R;
import com.ixtanor.talkingpuppies.cosmicmobile.lw.helpers.AdHelper;
import com.ixtanor.talkingpuppies.crosspromo.CrossPromoItem;
import com.ixtanor.talkingpuppies.crosspromo.CrossPromoLogic;
import com.ixtanor.talkingpuppies.crosspromo.CrossPromoSet;
import com.ixtanor.talkingpuppies.util.IconPreference;
import com.ixtanor.talkingpuppies.util.LinkPreference;

import java.util.List;

public class TalkingPuppiesPreferenceActivity extends PreferenceActivity {

    private IconPreference recommendedAppsPreference;
    private IconPreference otherFunnyScreen;
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.talkingpuppies_wallpapper_settings);

        CheckBoxPreference chbSound = new CheckBoxPreference(this);
        chbSound.setKey("sound_checkbox_pref");
        chbSound.setTitle(R.string.soundPreference);
        // Used only when nothing is stored yet under sound_checkbox_pref.
        chbSound.setDefaultValue(false);
        chbSound.setChecked(chbSound.isChecked());
        chbSound.isPersistent();
        getPreferenceScreen().addPreference(chbSound);

        final ListPreference lp = new ListPreference(this);
        lp.setKey("select_background");
        lp.setEntries(R.array.background_labels);
        lp.setEntryValues(R.array.background_values);
        lp.setLayoutResource(R.layout.twoline_list_item);
        lp.setTitle("Select background");
        // The listener replaces the summary with the entry label of the newly picked value.
        lp.setOnPreferenceChangeListener(selectBackgroundPreferenceListener);
        lp.setValue(lp.getValue());
        lp.setSummary(lp.getSummary());
        lp.setPersistent(true);
        getPreferenceScreen().addPreference(lp);

        recommendedAppsPreference = new IconPreference(this, null);
        recommendedAppsPreference.setTitle(R.string.recomended_free_apps);
        recommendedAppsPreference.setIconPref(getResources().getDrawable(R.mipmap.en_generic_rgb_wo_60));
        getPreferenceScreen().addPreference(recommendedAppsPreference);
        
        String appId = "wp-talkingpuppies";
        CrossPromoLogic crossPromoLogic = CrossPromoLogic.getInstance();
        crossPromoLogic.initialize(appId, this);
        CrossPromoSet crossPromoSet = crossPromoLogic.getCrossPromoSet();
        if (crossPromoSet == null) {
        	// When no set is stored yet, an initial set for this appId is saved before the list is
        	// read.
        	crossPromoLogic.saveCrossPromoSet(CrossPromoSet.initial(appId));
        }
        if (crossPromoLogic.ifDownloadNewData()) {
            crossPromoLogic.downloadData();
        }
        // Each item becomes a LinkPreference, in list order, carrying a local icon id, remote icon
        // URL, title and target URL.
        List<CrossPromoItem> items = crossPromoLogic.getCrossPromoSet().settings;
        for (CrossPromoItem cpi : items) {
            LinkPreference lp2 = new LinkPreference(this);
            lp2.setIconId(cpi.ico_local);
            lp2.setIconUrl(cpi.ico_url);
            lp2.setLabel(cpi.title);
            lp2.setUrl(cpi.url);
            getPreferenceScreen().addPreference(lp2);
        }

        otherFunnyScreen = new IconPreference(this, null);
        otherFunnyScreen.setTitle(R.string.view_other_apps);
        otherFunnyScreen.setSummary(R.string.download_for_free);
        otherFunnyScreen.setIconPref(getResources().getDrawable(R.mipmap.en_generic_rgb_wo_60));
        otherFunnyScreen.setOnPreferenceClickListener(otherFunnyClick);
        getPreferenceScreen().addPreference(otherFunnyScreen);
        
        PreferenceCategory pc2 = new PreferenceCategory(this);
        pc2.setTitle(R.string.trade_mark);
        pc2.setLayoutResource(R.layout.textview_preferencecategory);
        getPreferenceScreen().addPreference(pc2);
        
        // AdHelper.initAds runs before AdsWrapper.loadInterstitial.
        AdHelper.initAds(this);
        AdsWrapper.loadInterstitial(this);
    }

    /**
     * Opens the developer's store page with an ACTION_VIEW intent, so any browser or store app
     * that handles the link can show it. Returning true marks the click as handled.
     */
    private Preference.OnPreferenceClickListener otherFunnyClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String link = "https://play.google.com/store/apps/developer?id=Example+Studio";
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(browserIntent);

            return true;
        }
    };

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    
    /**
     * super.onBackPressed is not called, so the screen closes only when loadInterstitialEnd
     * invokes the EndAdListener's onClick.
     */
    @Override
    public void onBackPressed() {
        AdsWrapper.loadInterstitialEnd(this, new EndAdListener() {
            @Override
            public void onClick() {
                TalkingPuppiesPreferenceActivity.this.finish();
            }
        });
    }
    
    /**
     * AdsWrapper is notified before super on stop, pause and destroy, and after super on start and
     * resume.
     */
    @Override
    protected void onStop() {
        AdsWrapper.onStop(this);
        super.onStop();
    }
    
    @Override
    protected void onPause() {
        AdsWrapper.onPause(this);
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        AdsWrapper.onResume(this);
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
    }
    
    /**
     * Looks up newValue among the entry values, ignoring case, and shows the entry at the same
     * index as the summary. For example, values ["1","2"] with entries ["Park","Beach"] and
     * newValue "2" stop at i = 1 and show "Beach". If nothing matches, the summary becomes empty.
     */
    private Preference.OnPreferenceChangeListener selectBackgroundPreferenceListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            String label = "";
            CharSequence[] values = ((ListPreference) preference).getEntryValues();
            CharSequence[] entries = ((ListPreference) preference).getEntries();
            int i = 0;
            for (CharSequence entry : entries) {
                // Walks values in step with entries, so values must be at least as long as
                // entries.
                CharSequence value = values[i];
                if (value.toString().equalsIgnoreCase(newValue.toString())) {
                    label = entry.toString();
                    break;
                }

                i++;
            }

            preference.setSummary(label);
            // Returning true lets the new value be stored.
            return true;
        }

    };
    
}
