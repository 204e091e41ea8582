package com.solroRix.wandrabywg;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lets the screen set its content view through the no-arg
 * setContentView() hook, so the screen can look up its views right after super.onCreate. The
 * action bar of the AppCompat theme is the toolbar; it offers Up only when a parent screen exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * Shows the string resource as the toolbar title.
     */
    public void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Whether the screen colours the window itself.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Whether a parent screen can be reached with Up.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Whether the toolbar shows.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Whether the screen shows one item of a list screen.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Class names of the screens this one is reached from.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called when ads may be loaded after the screen is shown.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends the screen's own menu setup. The base adds no items of its own; withBaseItems says
     * whether it should, and the screens pass false.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with the toolbar colours to use; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
    }

    /**
     * Tells whether a screen has a parent screen to go Up to: one of the class names from its
     * getParentClassNamesArray() that is declared in this app and is not the screen itself.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * @param style the screen's navigation style (the screens pass "material": Up in the toolbar)
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            PackageManager pm = activity.getPackageManager();
            for (String name : names) {
                if (name == null || name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    pm.getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }
}
