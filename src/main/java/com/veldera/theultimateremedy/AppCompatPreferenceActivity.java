/*
 * Routes a PreferenceActivity's content view, action bar and lifecycle steps through a single
 * AppCompatDelegate, so a preference screen can use support-library toolbars. The delegate is
 * created on first use. Each lifecycle override calls it next to the framework's own step.
 * setContentView hands the layout to the delegate instead of the framework.
 */
package com.veldera.theultimateremedy;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;

/**
 * A {@link PreferenceActivity} that hands the content view and the action bar to an
 * {@link AppCompatDelegate}, so a preference screen can use the support library's Toolbar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    /**
     * Created by getDelegate on its first call and kept for the activity's life, so every override
     * talks to the same instance.
     */
    private AppCompatDelegate mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory is installed before super.onCreate, so views inflated while the
        // activity is created already go through the delegate.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Does not call super: the delegate places the layout in its own decor, which is where the
        // support action bar lives.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            // A null callback is passed, so the delegate reports no action-mode events back to
            // this activity.
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }
}
