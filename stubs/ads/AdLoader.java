/*
 * loadAd empties and hides the container, and resume does nothing.
 */
package com.fenvevio.ostkokikokicilik;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here. It shows no ad: the screens' ad
 * container is emptied and hidden, so it takes no room.
 */
final class AdLoader {

    private AdLoader() {
    }

    static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** The ad service's resume hook, called when a screen restarts. */
    static void resume() {
        // the stand-in shows no ad, so there is nothing to resume
    }
}
