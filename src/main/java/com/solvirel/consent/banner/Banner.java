package com.solvirel.consent.banner;

import android.app.Activity;

/**
 * The app's own consent banner. It answers through ConsentManager.getCallback().
 */
public interface Banner {
    void show(Activity activity);
}
