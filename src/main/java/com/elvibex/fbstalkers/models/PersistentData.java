/*
 * Declares an empty public class with no fields or methods.
 */
package com.elvibex.fbstalkers.models;

public class PersistentData {

}
