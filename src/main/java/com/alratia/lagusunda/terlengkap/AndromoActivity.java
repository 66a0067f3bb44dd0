package com.alratia.lagusunda.terlengkap;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content, sets up the action bar and hands its colours
 * to the screen once the screen's own onCreate has finished.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Class names (relative to the package) of the screens that can be this screen's parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    // Analytics hooks: this app reports to no analytics service.
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Called with the action bar's colour and text colour; -1 stands for none. */
    protected abstract void onToolbarSwatchReady(int primaryColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // A theme without an action bar leaves getSupportActionBar null, which skips all bar setup
        // below.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow follows isParentReachable, the same check onOptionsItemSelected
                // uses for the home item.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // By now the screen's onCreate has inflated its views, so it can colour them.
        int primaryColor = -1;
        int textColor = -1;
        if (isToolbarEnabled() && getSupportActionBar() != null) {
            primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        }
        // Called every time, even when both values are -1.
        onToolbarSwatchReady(primaryColor, textColor);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Finishes the menu the screen inflated; returns whether the menu shows. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen, returning to whatever is below it in the back stack rather than
        // starting the parent. When no parent is reachable the home item goes to the default
        // handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent screen that Up can return to. */
    public static class ParentHelper {
        /**
         * Names are compared exactly with the simple class name: for MainActivity,
         * {"MainActivity"} gives false and {"", "MainActivity", "ListActivity"} gives true. A null
         * array, or only null or empty entries, gives false.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // A parent is any listed screen other than this one.
            String[] parents = activity.getParentClassNamesArray();
            String own = activity.getClass().getSimpleName();
            if (parents != null) {
                for (String parent : parents) {
                    if (parent != null && parent.length() > 0 && !parent.equals(own)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
