package com.ixtanor.talkingpuppies.crosspromo;

import java.util.ArrayList;
import java.util.List;

/**
 * The promoted apps for one app id, and when they were last downloaded (0: never).
 */
public class CrossPromoSet {
    public String appId;
    public long downloaded;
    public List<CrossPromoItem> settings = new ArrayList<CrossPromoItem>();

    /** The starting set: no items, never downloaded. */
    public static CrossPromoSet initial(String appId) {
        CrossPromoSet set = new CrossPromoSet();
        set.appId = appId;
        return set;
    }
}
