package com.sydeZa;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook,
 * then installs the toolbar and the Up arrow. Up goes to the first parent screen that is declared
 * in the manifest.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    private boolean delayedAdLoaded;

    /**
     * A parent is reachable when one of the screen's parent class names, other than the screen
     * itself, is an activity declared in this package.
     */
    public static class ParentChecker
    {
        public ParentChecker()
        {
        }

        public boolean isReachable(AndromoActivity activity, String style)
        {
            return activity.findParentComponent() != null;
        }
    }

    /**
     * Sets the screen's layout. Called by onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled())
        {
            View toolbar = findViewById(R.id.toolbar);
            if (toolbar instanceof Toolbar)
            {
                setSupportActionBar((Toolbar) toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable())
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Tells the screen the toolbar's colour once the views exist. -1 as content colour lets the
     * screen take its colours from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        TypedArray a = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        int toolbarColor = a.getColor(0, -1);
        a.recycle();
        onToolbarSwatchReady(toolbarColor, -1);
    }

    /**
     * The first resume of each instance loads the deferred ad.
     */
    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        if (!delayedAdLoaded)
        {
            delayedAdLoaded = true;
            onDelayedAdLoad();
        }
    }

    protected void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(resId);
        }
        else
        {
            setTitle(resId);
        }
    }

    protected void onToolbarSwatchReady(int toolbarColor, int contentColor)
    {
    }

    protected void onDelayedAdLoad()
    {
    }

    /**
     * The screen has inflated its own menu into menu; the base adds nothing and lets it show.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            ComponentName parent = findParentComponent();
            if (parent != null)
            {
                Intent intent = new Intent().setComponent(parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    ComponentName findParentComponent()
    {
        String[] names = getParentClassNamesArray();
        if (names == null)
        {
            return null;
        }
        for (String name : names)
        {
            if (name == null || name.length() == 0 || name.equals(getClass().getName()))
            {
                continue;
            }
            ComponentName component = new ComponentName(this, name);
            try
            {
                getPackageManager().getActivityInfo(component, 0);
                return component;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Not a screen of this app; try the next name.
            }
        }
        return null;
    }
}
