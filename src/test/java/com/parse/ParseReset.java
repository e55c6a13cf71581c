package com.parse;

/**
  * Clears Parse's static set-up, so that the next test's application can initialize it again.
  */
public class ParseReset {

    public static void reset() {
        Parse.destroy();
    }
}
