/*
 * Static ad hooks that do nothing: showBanner leaves its container untouched and reset changes no
 * state, so they may be called at any time and in any order.
 */
package com.ixlevan.jabarradios;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network: this build has no ad network, so no ad is ever requested or shown.
 * The stations' ad slots stay empty.
 */
final class AdManager {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private AdManager() {
    }

    /** Would fill container with a banner; shows nothing. */
    static void showBanner(Activity activity, LinearLayout container) {
    }

    /** Would reset the ad session after a restart; there is none. */
    static void reset() {
    }
}
