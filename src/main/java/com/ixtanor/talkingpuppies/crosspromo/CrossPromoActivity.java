/*
 * Builds the app-wall screen from the promoted apps stored for the wall's app id. It seeds an
 * empty set on first run and starts a background refresh when the stored set is due. The rows come
 * from what is stored at this moment, so a refresh started here shows only the next time the
 * screen opens.
 */
package com.ixtanor.talkingpuppies.crosspromo;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.ixtanor.talkingpuppies.util.LinkPreference;

/**
 * The app wall: a row per app promoted for the wall's app id; a tap on a row opens its link.
 */
public class CrossPromoActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry a wall put there by attachTo; valueOf fails on a missing or
        // unknown name.
        String appId = CrossPromoConsts.APPLICATION_WALLS.from(getIntent()).appId;
        CrossPromoLogic crossPromoLogic = CrossPromoLogic.getInstance();
        crossPromoLogic.initialize(appId, this);
        if (crossPromoLogic.getCrossPromoSet() == null) {
            crossPromoLogic.saveCrossPromoSet(CrossPromoSet.initial(appId));
        }
        if (crossPromoLogic.ifDownloadNewData()) {
            crossPromoLogic.downloadData();
        }

        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        for (CrossPromoItem cpi : crossPromoLogic.getCrossPromoSet().settings) {
            LinkPreference row = new LinkPreference(this);
            row.setIconId(cpi.ico_local);
            row.setIconUrl(cpi.ico_url);
            row.setLabel(cpi.title);
            row.setUrl(cpi.url);
            screen.addPreference(row);
        }
        setPreferenceScreen(screen);
    }
}
