/*
 * Base activity that builds each station screen in a fixed order. onCreate calls the subclass's
 * setContentView(), then finds the toolbar and either installs it as the support action bar,
 * showing Up for detail screens or reachable parents, or hides it; on API 21 and up it can also
 * tint the status bar from the toolbar theme. onPostCreate reports that there is no swatch colour
 * and posts onDelayedAdLoad to run later on the UI thread. Choosing Up from the menu restarts the
 * manifest parent with CLEAR_TOP and finishes this screen. ParentActivityResolver decides whether
 * the parent is reachable by looking for this class's name in the parent's list.
 */
package com.ixlevan.jabarradios;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.Arrays;

/**
 * Base of every station screen. It lays the screen out through the station's setContentView(),
 * makes the layout's toolbar the action bar with Up to the launcher when the launcher lists the
 * station, and calls the hooks the stations override.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Null when the layout has no view with the id toolbar, so subclasses must check it before
     * use.
     */
    protected Toolbar toolbar;

    /** Sets the station's layout; called at the start of onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** True when Up can lead back to the parent, the launcher. */
    protected abstract boolean isParentReachable();

    /** A detail activity always shows Up. */
    protected abstract boolean isDetailActivity();

    /** The fully-qualified class names the parent (the launcher) lists. */
    public abstract String[] getParentClassNamesArray();

    /** True when this base should colour the window (status bar) in the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the screen is built, with the toolbar's swatch colour and the colour of its
     * title; -1 means none (the theme's colours apply).
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int titleTextColor);

    /** Called after the screen is shown, when its ads may load (AdManager shows none). */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the toolbar is looked up in the layout this call
        // installs.
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                // getSupportActionBar() is non-null here because a toolbar was just installed as
                // the action bar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
        // setStatusBarColor exists only from API 21, hence the version check.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // 0 is never a valid resource id, so when the attribute resolves to nothing the status
            // bar keeps its colour.
            if (themeResId != 0) {
                getWindow().setStatusBarColor(ThemeUtils.getPrimaryColor(this, themeResId));
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar shows no image to take a swatch from, so the theme's colours apply.
        onToolbarSwatchReady(-1, -1);
        // Posting to the decor view defers the ad hook to a later turn of the UI message queue,
        // after the current create and start pass has finished.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes a menu the station has already inflated with inflater; inflate is false then, so
     * nothing is inflated a second time.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflate) {
        // The inflater and the inflate flag are not used here; the result is simply the platform's
        // answer for menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Back to the launcher, the parent the manifest names, below this screen.
            startActivity(NavUtils.getParentActivityIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether Up from a station reaches its parent: the launcher lists the station. */
    public static class ParentActivityResolver {
        /** navigationStyle names the app's navigation ("material": Up in the toolbar). */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String[] parentClasses = activity.getParentClassNamesArray();
            // navigationStyle is not consulted. Only membership of this class's full name in the
            // parent's list counts, and a null list means unreachable.
            return parentClasses != null && Arrays.asList(parentClasses).contains(activity.getClass().getName());
        }
    }
}
