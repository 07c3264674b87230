/*
 * Routes this preference screen's lifecycle events, content views, menu inflation and title
 * through one lazily created AppCompatDelegate. attachBaseContext swaps in a locale-adjusted
 * context before any resources load. onCreate sets the theme and installs the delegate before the
 * framework's own onCreate runs, and the up arrow closes the screen.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatDelegate;

import ru.bellevio.android.iptv.common.util.LocaleUtils;
import ru.bellevio.android.iptv.common.util.ThemeUtils;

/**
 * A PreferenceActivity with an AppCompat action bar, in the chosen theme and language.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    @Override
    protected void attachBaseContext(Context base) {
        // The context handed on comes from LocaleUtils.applyLocale, so every resource the activity
        // loads goes through it.
        super.attachBaseContext(LocaleUtils.applyLocale(base, base.getResources().getConfiguration()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and AppCompat's view factory are put in place before super.onCreate, because
        // both must exist before the framework builds the window and inflates views.
        ThemeUtils.setTheme(this);
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The support action bar is null when the theme provides none; otherwise it shows the up
        // arrow handled below.
        if (getDelegate().getSupportActionBar() != null) {
            getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Each lifecycle override runs the framework step first and then forwards the same event
        // to the delegate.
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Content goes through the delegate, so AppCompat places it inside its own decor, below
        // the action bar.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // This keeps the AppCompat action bar's title in step with the activity's title.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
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

    @Override
    public void invalidateOptionsMenu() {
        // Menu invalidation goes to the delegate, which owns the AppCompat action bar's menu.
        getDelegate().invalidateOptionsMenu();
    }

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // The delegate is created on first use with no callback, and every override reaches it
            // through this getter, so it exists whenever one of them first needs it.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
