package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads, which no registry here serves; there is no ad service behind it.
 */
public class MobileAds
{
    /**
     * Empty, unlike the SDK's initialize.
     */
    public static void initialize(Context context, String applicationId)
    {
    }
}
