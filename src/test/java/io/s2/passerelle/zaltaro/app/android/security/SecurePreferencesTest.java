/*
 * Checks SecurePreferences on a Robolectric application context. Values put with putString read
 * back unchanged, and getBoolean parses stored "true" and "false" strings. With a key given,
 * neither the key name nor the value appears in the underlying "sec_prefs" SharedPreferences file.
 */
package io.s2.passerelle.zaltaro.app.android.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecurePreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedStringsReadBackAsStringsAndBooleans() {
        SecurePreferences prefs = new SecurePreferences(context, "sec_prefs", null, true);
        // Before anything is stored, a lookup gives null.
        assertNull(prefs.getString("http://host/username"));
        prefs.putString("http://host/username", "jane");
        prefs.putString("gdpr", "true");
        assertEquals("jane", prefs.getString("http://host/username"));
        assertTrue(prefs.getBoolean("gdpr", false));
        prefs.putString("gdpr", "false");
        assertFalse(prefs.getBoolean("gdpr", true));
        prefs.remove("gdpr");
        // Once the entry is removed, getBoolean falls back to the default it was given, here true.
        assertTrue(prefs.getBoolean("gdpr", true));
    }

    @Test
    public void withAKeyNothingIsStoredPlain() {
        SecurePreferences prefs = new SecurePreferences(context, "sec_prefs", "secret", true);
        prefs.putString("http://host/password", "p4ss");
        // Opens the same file by name to inspect what SecurePreferences actually wrote.
        SharedPreferences raw = context.getSharedPreferences("sec_prefs", Context.MODE_PRIVATE);
        assertFalse(raw.contains("http://host/password"));
        // Searches the text of the whole map, so the value must not appear anywhere, not even
        // inside another entry.
        assertFalse(raw.getAll().toString().contains("p4ss"));
        assertEquals("p4ss", prefs.getString("http://host/password"));
        // A second instance with a different key cannot read the entry and yields null.
        assertNull(new SecurePreferences(context, "sec_prefs", "other", false).getString("http://host/password"));
    }
}
