/*
 * Checks that TOSActivity shows its toolbar title and loads the stored terms URL into its WebView,
 * and that tapping the tos view both records acceptance and opens Login.
 */
package com.milavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import app.utils.UserDefaults;

import com.milavia.activity.LoginActivity;
import com.milavia.activity.TOSActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TOSActivityTest extends AppHost {

    @Test
    public void showsTheTermsAndAcceptOpensLogin() {
        UserDefaults prefs = new UserDefaults(app);
        // The term URL is stored before the activity is built so the WebView's last loaded URL can
        // be compared with it.
        prefs.setTermUrl(BASE + "/terms");
        prefs.save();
        TOSActivity terms = Robolectric.buildActivity(TOSActivity.class).setup().get();
        assertEquals("Milavia (V1.0)", ((TextView) terms.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(BASE + "/terms", shadowOf((WebView) terms.findViewById(R.id.web_view)).getLastLoadedUrl());

        terms.findViewById(R.id.tos).performClick();
        assertTrue(prefs.isTos());
        open(LoginActivity.class);
    }
}
