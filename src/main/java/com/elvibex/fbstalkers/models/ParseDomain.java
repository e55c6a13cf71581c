/*
 * Collects the Parse class and column names that the app reads and writes, as string constants
 * inside two nested classes.
 */
package com.elvibex.fbstalkers.models;

import com.parse.ParseClassName;
import com.parse.ParseUser;

public class ParseDomain {

  /**
   * Maps to Parse's built-in _User class, so TABLE_NAME below, "User", is not the name given to
   * this annotation.
   */
  @ParseClassName("_User")
  public class User extends ParseUser {

    public static final String TABLE_NAME = "User";

    public static final String COL_IS_REGISTERED = "isRegistered";

    public static final String COL_NAME = "name";
    public static final String COL_EMAIL = "email";
    public static final String COL_EMAIL_VERIFIED = "emailVerified";
    public static final String COL_FACEBOOK_ID = "fbid";
    public static final String COL_GENDER = "gender";
    public static final String COL_AGE = "age";
    public static final String COL_PICTURE = "picture";
    public static final String COL_TOTAL_LIKES = "totalLikes";
    public static final String COL_NOTIFIED_AT = "notifiedAt";



    public static final String COL_PAGES = "pages";

  }

  /**
   * Uses TABLE_NAME itself, so this annotation and the table that ParseCalls.postFeedback writes
   * to always share one name.
   */
  @ParseClassName(Feedback.TABLE_NAME)
  public class Feedback  {

    public static final String TABLE_NAME = "Feedback";

    public static final String COL_POSTER = "poster";
    public static final String COL_TITLE = "title";
    public static final String COL_FEEDBACK = "feedback";
  }

}
