/*
 * Gives every screen one start-up path. onCreate lets the screen set its layout through the
 * setContentView hook, then installs R.id.toolbar as the support action bar and shows the up arrow
 * when isParentReachable allows it. Two steps are deliberately deferred: onPostCreate reports the
 * toolbar colours once the screen's own onCreate has finished, and onDelayedAdLoad is posted to
 * the decor view so it runs only after onCreate has returned. The remaining methods are defaults
 * that screens override. ParentChecker resolves the parent names that a screen returns from
 * getParentClassNamesArray.
 */
package com.fenvevio.ostkokikokicilik;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. A screen supplies its layout and toolbar settings through the hooks
 * below; the base sets up the toolbar, reports its colours and asks for the ad once the screen is up.
 */
public class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent screen in this app to go up to. */
    public static class ParentChecker {

        /**
         * True when a class named in the screen's parent list is in this app and is not the screen
         * itself. The screens pass the navigation style "material", the only style this app has,
         * so the style selects nothing here.
         */
        boolean isReachable(Activity activity, String navigationStyle) {
            // A screen that is not an AndromoActivity has no parent list to read, so it never gets
            // the up arrow.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // The screen's own class name is skipped. For a list of "A" and "B" checked
                    // from screen A, only "B" is tried.
                    if (!name.equals(activity.getClass().getName())) {
                        // With initialize set to false, the class is only located through the
                        // screen's class loader; its static initialisers do not run.
                        Class.forName(name, false, activity.getClassLoader());
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // not part of this app; try the next one
                }
            }
            // Reached for an empty list, or when every name is either the screen itself or cannot
            // be loaded.
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below, or the toolbar lookup finds nothing.
        setContentView();

        // When the toolbar is disabled or missing from the layout, no action bar is installed, and
        // setToolbarTitle then falls back to the window title.
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        // Asked for once, after the screen has started
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * The toolbar colours are reported here rather than in onCreate: the screens look up views
     * they only create in their own onCreate, after the super call.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            // The background comes from the activity theme's colorPrimary. The text colour comes
            // from the theme of the toolbar's own context, which can differ from the activity's.
            onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary),
                    ThemeUtils.getTextColor(toolbar.getContext()));
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Ends a screen's menu set-up. addBaseItems asks for the base's own items; this app's base has
     * none, so the menu stays as the screen built it either way.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" instead of failing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Sets the screen's layout; the screens all use audio_main. */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Gets the toolbar's background and title colours; screens tint their controls with them. */
    protected void onToolbarSwatchReady(int color, int textColor) {
        // the base draws nothing in these colours
    }

    /** Called once after the screen has started; screens load their ad here. */
    public void onDelayedAdLoad() {
        // the base has no ad of its own
    }
}
