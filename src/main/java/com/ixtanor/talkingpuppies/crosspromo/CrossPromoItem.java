package com.ixtanor.talkingpuppies.crosspromo;

/**
 * One promoted app: its title, the link that opens it, its icon's url, and a local icon resource
 * (0 when the icon is fetched from ico_url).
 */
public class CrossPromoItem {
    public String title;
    public String url;
    public String ico_url;
    public int ico_local;
}
