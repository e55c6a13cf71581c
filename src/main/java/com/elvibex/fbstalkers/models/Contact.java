/*
 * Holds a username, a free-form data string and an avatar bitmap, all public and set by the
 * constructor.
 */
package com.elvibex.fbstalkers.models;

import android.graphics.Bitmap;

public class Contact {
    public String username;
    public String data;
    public Bitmap avatar;

    public Contact(String username, String data, Bitmap avatar) {
        this.username = username;
        this.data = data;
        this.avatar = avatar;
    }


}
