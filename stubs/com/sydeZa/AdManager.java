package com.sydeZa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call. It shows no ad: loading leaves the ad layout
 * (which may be null) untouched, and reset does nothing.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout)
    {
    }

    public static void reset()
    {
    }
}
