/*
 * Stand-in for Google Mobile Ads (not served by any registry the project reaches): the ad sizes
 * the app asks for. Only the height, in dp, is used here.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(250);

    private final int mHeight;

    private AdSize(int height) {
        mHeight = height;
    }

    public int getHeight() {
        return mHeight;
    }
}
