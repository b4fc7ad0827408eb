/*
 * Template for the app's screens: onCreate sets the subclass's layout, optionally installs
 * R.id.toolbar as the action bar, and shows the Up arrow for detail screens or for screens with a
 * reachable parent. It then has AdHelper prepare an interstitial before onDelayedAdLoad runs. The
 * boolean hooks all default to false, so a subclass opts in by overriding them. Up navigation
 * finds the parent by reflection on the first name of getParentClassNamesArray, and the screen
 * finishes whether or not a parent was started.
 */
package com.mivorio.dev455392.app971171;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the layout and the toolbar up, offers Up to the parent
 * activity and prepares the interstitial ad.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Answers whether an activity has a parent activity that Up can go to: the first name of its
     * getParentClassNamesArray() is an activity class other than its own.
     */
    public static class ActivityHelper {
        /**
         * The style argument is not read; a parent equal to the activity's own class counts as
         * none.
         */
        public boolean isParentReachable(Activity activity, String style) {
            Class<?> parent = getParentClass(activity);
            return parent != null && parent != activity.getClass();
        }
    }

    /**
     * The activity class named first in the parent names of a MivorioActivity, or null.
     */
    static Class<?> getParentClass(Activity activity) {
        if (!(activity instanceof MivorioActivity)) {
            return null;
        }
        String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
        if (names == null || names.length == 0) {
            return null;
        }
        try {
            // Class.forName needs a fully qualified name; an unknown name, or a class that is not
            // an Activity, gives null.
            Class<?> parent = Class.forName(names[0]);
            return Activity.class.isAssignableFrom(parent) ? parent : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * True when the screen is to have a status bar of colorPrimaryDark; every screen answers false.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent activities; the first one is where Up goes.
     */
    public String[] getParentClassNamesArray() {
        // An empty array makes getParentClass return null, so the screen has no Up target.
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A subclass returning true has to name a parent that getParentClass resolves, since
     * onOptionsItemSelected builds its Intent from that class.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * True when the layout's R.id.toolbar is to be the action bar.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Sets the screen's layout. onCreate calls it before the subclass's onCreate body runs.
     */
    protected abstract void setContentView();

    /**
     * Called once ads may be loaded, at the end of onCreate.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Reports the toolbar colours (-1 when unknown). The base never knows them, so it does not call
     * this.
     */
    protected void onToolbarSwatchReady(int primaryColor, int highlightColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes first so that the toolbar lookup below can find R.id.toolbar in the layout.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // Without a toolbar view, the theme's action bar, if there is one, stays in use.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // With no action bar at all, the Up arrow is not set.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }

        // Runs on every onCreate, also when the activity is recreated, and always before
        // onDelayedAdLoad.
        AdHelper.prepareInterstitial(this);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Called by the subclasses after they inflated their own menu. The base adds no items, so the
     * inflater and the flag are not used.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        // AppCompatActivity's one-argument method: the subclasses' override calls this one.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home goes up to the parent activity when there is one, and closes this screen in any case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isParentReachable()) {
                Intent intent = new Intent(this, getParentClass(this));
                // CLEAR_TOP together with SINGLE_TOP brings an existing parent instance in the
                // task forward and removes the screens above it, instead of starting a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // Runs with or without a parent, so Home always closes this screen and the event
            // counts as handled.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
