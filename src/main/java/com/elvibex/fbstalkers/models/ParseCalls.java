/*
 * Wraps Parse calls that link the device's installation to a user and that post feedback.
 * registerInstall and unregisterInstall set or remove the installation's user key, then save in
 * the background and only log the outcome. postFeedback builds a row from the ParseDomain.Feedback
 * constants and passes the result to the caller's callback.
 */
package com.elvibex.fbstalkers.models;

import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class ParseCalls {

  private static final String TAG = "ParseCalls";

  public static void registerInstall(ParseUser user) {
    Log.v(TAG, "registerInstall");
    ParseInstallation _installation = ParseInstallation.getCurrentInstallation();
    // With no current installation, nothing is linked or saved, and only the entry line is logged.
    if (_installation != null) {
      _installation.put("user", user);
      _installation.saveInBackground(new SaveCallback() {
        @Override
        public void done(ParseException e) {
          if (e == null) {
            Log.v(TAG, "registerInstall: OK");
          }
          else {
            Log.e(TAG, "registerInstall: " + e.getMessage());
          }
        }
      });
    }
  }

  public static void unregisterInstall() {
    Log.v(TAG, "unregisterInstall");
    ParseInstallation _installation = ParseInstallation.getCurrentInstallation();
    if (_installation != null) {
      _installation.remove("user");
      _installation.saveInBackground(new SaveCallback() {
        @Override
        public void done(ParseException e) {
          if (e == null) {
            Log.v(TAG, "unregisterInstall: OK");
          }
          else {
            Log.e(TAG, "unregisterInstall: " + e.getMessage());
          }
        }
      });
    }
  }

  public static void postFeedback(String posterId, String msgTitle, String msgBody, SaveCallback callback) {
    ParseObject _feedback = ParseObject.create(ParseDomain.Feedback.TABLE_NAME);
    _feedback.put(ParseDomain.Feedback.COL_POSTER, posterId);
    _feedback.put(ParseDomain.Feedback.COL_TITLE, msgTitle);
    _feedback.put(ParseDomain.Feedback.COL_FEEDBACK, msgBody);
    // The save runs asynchronously, so this method returns before the row is stored, and errors
    // reach the caller only through callback.
    _feedback.saveInBackground(callback);
  }

}
