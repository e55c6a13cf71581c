/*
 * Sends the broadcast Parse uses when a push is opened, carrying a JSON payload, and checks which
 * activity, if any, is started. For a signed-in user a payload with a post id under "m" must start
 * DetailActivity with that id. A payload that also names a user under "u", or any push while
 * nobody is signed in, must start nothing.
 */
package com.elvibex.fbstalkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushBroadcastReceiverTest {

    @After
    public void tearDown() {
        ParseReset.reset();
    }

    /** Opens a push with this payload, as Parse broadcasts it, and gives the activity it started. */
    private static Intent open(String payload) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.parse.push.intent.OPEN").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", payload));
        // Idling the main looper runs the receiver before the started activity is read. The result
        // is null when the receiver started nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void openedPushOpensThePostForASignedInUser() throws Exception {
        AppHelper.signIn();
        Intent started = open("{\"m\":\"2032_4002\",\"alert\":\"New video\"}");
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2032_4002", started.getStringExtra("id"));
    }

    @Test
    public void pushWithAUserOrWithoutSignInOpensNothing() throws Exception {
        AppHelper.signIn();
        // The same post id plus a "u" entry must start nothing, even with a user signed in.
        assertNull(open("{\"m\":\"2032_4002\",\"u\":\"1002\"}"));
        ParseUser.logOut();
        assertNull(open("{\"m\":\"2032_4002\"}"));
    }
}
