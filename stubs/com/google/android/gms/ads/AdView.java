package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

/**
 * Stand-in for Google Mobile Ads' banner, which no registry here serves: a plain placeholder view
 * whose loadAd only logs the request, since no ad service answers it.
 */
public class AdView extends TextView
{
    /**
     * The SDK's AdView is a ViewGroup, not a TextView.
     */
    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest)
    {
        Log.d("AdView", "loadAd: " + adRequest);
    }

    public void setAdListener(AdListener adListener)
    {
        // no ad service answers, so no result reaches the listener
    }
}
