/*
 * Loads app settings from the bundled raw XML resource into static fields, which the getters then
 * return. build must run before any getter; until then the string getters return null,
 * getMaxPeopleTags returns 0 and showLowResImages returns false. build also sets the debuggable
 * flag from the application's flags.
 */
package com.elvibex.fbstalkers.utilities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.elvibex.fbstalkers.R;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads the application configuration from the bundled production XML resource.
 */
public class Configuration {

  private static final String TAG = "Configuration";

  // Configuration values
  private static String mParseApplicationID;
  private static String mParseClientKey;
  private static String mParseServerURL;

  private static String mFacebookApplicationID;
  private static String mFacebookDomain;

  private static String mTwitterKey;
  private static String mTwitterSecret;

  /**
   * Starts as true, but build overwrites it from the application flags; here it is only used for
   * logging.
   */
  private static boolean mDebuggable = true;

  private static int mMaxPeopleTags;
  private static boolean mLowResImages = false;

  /**
   * Build the configuration object.
   *
   * @throws Exception
   */
  public static void build(Context context) throws Exception {
    ApplicationInfo application = context.getApplicationInfo();
    // A bit test: FLAG_DEBUGGABLE is set in flags for debuggable builds, so a non-zero AND means
    // debug.
    mDebuggable = (application.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    Log.i("mDebuggable", "" + mDebuggable);
    InputStream _stream = context.getResources().openRawResource(R.raw.production);
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document _document;
    // The finally closes the stream whether parsing succeeds or throws, and a parse error still
    // reaches the caller.
    try {
      _document = builder.parse(_stream);
    } finally {
      _stream.close();
    }
    // Each lookup takes the first element with that tag. The tag must exist: a missing one gives a
    // null node, getTextContent then throws, and build stops with the later fields unset.
    Node _element = _document.getElementsByTagName("parseApplicationID").item(0);
    mParseApplicationID = _element.getTextContent();
    _element = _document.getElementsByTagName("parseClientKey").item(0);
    mParseClientKey = _element.getTextContent();
    _element = _document.getElementsByTagName("parseServerURL").item(0);
    mParseServerURL = _element.getTextContent();
    _element = _document.getElementsByTagName("facebookApplicationID").item(0);
    mFacebookApplicationID = _element.getTextContent();
    _element = _document.getElementsByTagName("facebookDomain").item(0);
    mFacebookDomain = _element.getTextContent();
    _element = _document.getElementsByTagName("twitterConsumerKey").item(0);
    mTwitterKey = _element.getTextContent();
    _element = _document.getElementsByTagName("twitterConsumerSecret").item(0);
    mTwitterSecret = _element.getTextContent();
    _element = _document.getElementsByTagName("maxPeopleTags").item(0);
    // Must be a plain integer such as 5; text like " 5" or "five" makes parseInt throw.
    mMaxPeopleTags = Integer.parseInt(_element.getTextContent());
    _element = _document.getElementsByTagName("lowResImages").item(0);
    // Only "true", in any letter case, gives true; "yes", "1" or an empty tag give false without
    // an error.
    mLowResImages = Boolean.parseBoolean(_element.getTextContent());
    
    Log.i(TAG, "build: " + (mDebuggable ? "debug" : "release"));
    Log.i(TAG, "build: maxPeopleTags = " + mMaxPeopleTags + ", lowResImages = " + mLowResImages);
  }

  public static String getParseApplicationID() {
    return mParseApplicationID;
  }

  public static String getParseClientKey() {
    return mParseClientKey;
  }

  public static String getParseServerURL() {
    return mParseServerURL;
  }

  public static String getFacebookApplicationID() {
    return mFacebookApplicationID;
  }

  public static String getFacebookDomain() {
    return mFacebookDomain;
  }

  public static String getTwitterKey() {
    return mTwitterKey;
  }

  public static String getTwitterSecret() {
    return mTwitterSecret;
  }

  public static int getMaxPeopleTags() { return mMaxPeopleTags; }

  public static boolean showLowResImages() { return mLowResImages; }
}
