package com.elvibex.fbstalkers.utilities;

import android.content.Context;
import android.widget.Toast;

import com.elvibex.fbstalkers.models.Post;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the screens: toasts, text checks, ads, Graph dates and counters.
 */
public class Utils {

  /**
   * The Graph API's time format, e.g. 2016-03-01T12:00:00+0000.
   */
  private static final String GRAPH_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

  /**
   * Shows a toast. A callback that arrives after its screen has gone passes a null context, and
   * then nothing is shown.
   */
  public static void showToast(Context context, String message, int duration) {
    if (context != null) {
      Toast.makeText(context, message, duration).show();
    }
  }

  public static boolean isNullOrEmpty(String text) {
    return text == null || text.length() == 0;
  }

  public static void loadAdmob(AdView adView) {
    adView.loadAd(new AdRequest.Builder().build());
  }

  /**
   * Reads a Graph API time. Text that is not in that format gives null.
   */
  public static Date getDate(String date) {
    try {
      return new SimpleDateFormat(GRAPH_DATE_FORMAT, Locale.US).parse(date);
    }
    catch (ParseException e) {
      return null;
    }
  }

  public static String getLikesString(int count) {
    return count + (count == 1 ? " Like" : " Likes");
  }

  public static String getCommentsString(int count) {
    return count + (count == 1 ? " Comment" : " Comments");
  }

  /**
   * Orders posts by creation time, newest first. Posts without a time go last.
   */
  public static class CustomComparator implements Comparator<Post> {
    @Override
    public int compare(Post first, Post second) {
      if (first.m_createdAt == null || second.m_createdAt == null) {
        return (first.m_createdAt == null ? 1 : 0) - (second.m_createdAt == null ? 1 : 0);
      }
      return second.m_createdAt.compareTo(first.m_createdAt);
    }
  }
}
