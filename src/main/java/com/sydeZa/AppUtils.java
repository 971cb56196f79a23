package com.sydeZa;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app as a source: the share texts name it when no track can be described.
 */
public final class AppUtils
{
    private AppUtils()
    {
    }

    /**
     * The resource id of the app's label, or -1 when the label is not a resource.
     */
    public static int getSourceId(Context context)
    {
        int labelRes = context.getApplicationInfo().labelRes;
        return (labelRes != 0 ? labelRes : -1);
    }

    /**
     * The text of sourceId, or the app's label when sourceId is -1 or unknown.
     */
    public static String getSourceName(Context context, int sourceId)
    {
        if (sourceId != -1)
        {
            try
            {
                return context.getString(sourceId);
            }
            catch (Resources.NotFoundException e)
            {
                // Fall back to the label below.
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
