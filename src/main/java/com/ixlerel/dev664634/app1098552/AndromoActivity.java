package com.ixlerel.dev664634.app1098552;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The app's base screen. onCreate sets the screen's content view and its toolbar as the action
 * bar; once the subclass has built its views, onToolbarSwatchReady gets the theme's colors.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the screen's layout, which holds R.id.toolbar when isToolbarEnabled.
     */
    protected abstract void setContentView();

    /**
     * Called with the theme's primary and accent colors once the screen's views exist.
     */
    protected abstract void onToolbarSwatchReady(int primary, int accent);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);

        // The ad waits until the screen is laid out.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary),
                ThemeUtils.getThemeColor(this, R.attr.colorAccent));
    }

    /**
     * Runs once the screen is laid out; a screen with an ad area loads its ad here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The screen's own items are already in the menu; the flag tells whether a search item is
     * wanted, which no screen of this app has.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }
}
