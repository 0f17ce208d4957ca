package com.tellato.android.ads;

/** The action that waits for an ad shown with showWithAction to close. */
public interface ActionAdListener {
    void startAction();
}
