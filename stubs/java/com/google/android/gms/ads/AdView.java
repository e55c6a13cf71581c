/*
 * Stand-in for Google Mobile Ads' AdView: a plain placeholder that shows "Ad" on a grey box of
 * the asked size (a layout without a size gets a banner). It loads nothing and uses no network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private AdSize mAdSize = AdSize.BANNER;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    /** No ad is fetched, so the unit id is not kept. */
    public void setAdUnitId(String adUnitId) {
    }

    /** Shows the placeholder in place of an ad. */
    public void loadAd(AdRequest request) {
        setText("Ad");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            float density = getResources().getDisplayMetrics().density;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(mAdSize.getHeight() * density), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
