package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' listener, which no registry here serves: the callbacks that
 * CameraActivity overrides.
 */
public abstract class AdListener
{
    public void onAdLoaded()
    {
    }

    public void onAdFailedToLoad(int errorCode)
    {
    }

    public void onAdOpened()
    {
    }

    public void onAdLeftApplication()
    {
    }

    public void onAdClosed()
    {
    }
}
