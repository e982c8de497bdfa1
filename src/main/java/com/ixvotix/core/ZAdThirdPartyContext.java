/*
 * Keeps a single ZAdThirdPartyContext that wraps a ZAdContext. initialize creates it once from a
 * non-null context, and instance returns it, or null before that. A second initialize call, or a
 * null context, leaves any existing instance in place and only logs an error.
 */
package com.ixvotix.core;

import android.util.Log;

public class ZAdThirdPartyContext
{
    private static final String TAG = "ZAdThirdPartyContext";

    private static ZAdThirdPartyContext m_contextInstance = null;

    private final ZAdContext m_context;

    public ZAdThirdPartyContext(final ZAdContext adContext)
    {
        m_context = adContext;
        Log.i(TAG, "ZAdThirdPartyContext context was initialized.");
    }

    public static void initialize(ZAdContext adContext)
    {
        if(!isInitialized() && adContext != null)
        {
            m_contextInstance = new ZAdThirdPartyContext(adContext);
            Log.i(TAG, "Context was initialized.");
        }
        else
        {
            Log.e(TAG, "Context initialization failed.");
        }
    }

    public static ZAdThirdPartyContext instance()
    {
        return isInitialized() ? m_contextInstance : null;
    }

    public static boolean isInitialized()
    {
        return m_contextInstance != null;
    }

    /**
     * Both hooks only log; being protected, they can be overridden by subclasses.
     */
    protected void onLocationPermissionChanged()
    {
        Log.d(TAG, "Location permissions were changed.");
    }

    protected void onCoppaRestrictionChanged()
    {
        Log.d(TAG, "Coppa restrictions were changed.");
    }
}
