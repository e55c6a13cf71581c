/*
 * Handles opened push notifications. It records the open with Parse analytics, then, for a
 * logged-in user, reads the JSON payload and starts DetailActivity for the media id that the
 * payload carries.
 */
package com.elvibex.fbstalkers.models;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elvibex.fbstalkers.DetailActivity;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the detail view of the media referenced by an opened push notification.
 */
public class PushBroadcastReceiver extends ParsePushBroadcastReceiver {

  private static final String TAG = "PushBroadcastReceiver";

  /**
   * A payload with the user key is ignored even when it also has a media key; for example,
   * {"m":"42"} opens media 42, but {"u":"7","m":"42"} opens nothing.
   */
  private static final String KEY_MEDIA_ID = "m";
  private static final String KEY_ACTIVITY_ID = "a";
  private static final String KEY_USER_ID = "u";

  private static final String KEY_ALERT = "alert";

  @Override
  protected void onPushOpen(Context context, Intent intent) {
    Log.v(TAG, "onPushOpen");
    ParseAnalytics.trackAppOpenedInBackground(intent);
    // The superclass method is not called, so a push opened with no logged-in user or no extras
    // starts nothing.
    if (ParseUser.getCurrentUser() != null && intent.getExtras() != null) {
      handlePush(context, intent.getExtras());
    }
  }

  private void handlePush(Context context, Bundle bundle) {
    Log.v(TAG, "handlePush");
    try {
      // Parse places the push data under this extra as a JSON string; a JSONException is only
      // printed, and no activity starts.
      JSONObject _payload = new JSONObject(bundle.getString("com.parse.Data"));
      Log.v(TAG, "handlePush: payload = " + _payload.toString());
      if (!_payload.has(KEY_USER_ID)) {
        if (_payload.has(KEY_MEDIA_ID)) {
          String pushTitle = "";
          if (_payload.has(KEY_ALERT)) {
            pushTitle = _payload.getString(KEY_ALERT);
          }
          Intent intent = new Intent(context, DetailActivity.class);
          // Android needs this flag to start an activity from a context that is not an activity.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.putExtra("id", _payload.getString(KEY_MEDIA_ID));
          context.startActivity(intent);
        }
      }
    }
    catch (JSONException e) {e.printStackTrace();}
  }

}
