// STAND-IN: the ad service is not part of this project. This class only lets the screens run:
// it loads nothing, shows no ad and leaves the ad container as the layout made it.
package com.solroRix.wandrabywg;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the banner ad service the screens call.
 */
public class AdManager {

    /**
     * Would load a content ad into container; shows none.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /**
     * Would fetch a new ad when a screen comes back; does nothing.
     */
    public static void refresh() {
    }
}
