/*
 * Drives SplashActivity under Robolectric through its starts: a first start that reads the config
 * document at CONFIG_PATH, stores its URLs and opens Login; a reply without fields and a 404,
 * which both show a toast and keep the splash open; and later starts routed by the stored terms,
 * login and auto-logout flags. Most tests build the activity, wait until it finishes and then
 * check which activity it started.
 */
package com.milavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.utils.UserDefaults;

import com.milavia.activity.DemoActivity;
import com.milavia.activity.LoginActivity;
import com.milavia.activity.SplashActivity;
import com.milavia.activity.TOSActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

public class SplashActivityTest extends AppHost {

    /**
     * Firestore REST path of the config document; Backend.route answers the same path by its
     * /v1/projects/ prefix and its /documents/milavia/config suffix.
     */
    static final String CONFIG_PATH = "/v1/projects/milavia/databases/(default)/documents/milavia/config";

    /**
     * Gives eight string fields whose values are BASE + "/" + their own key, e.g. termUrl maps to
     * BASE + "/termUrl", so each assertion below can tell which field was stored where.
     */
    static String configDocument() {
        StringBuilder fields = new StringBuilder();
        for (String key : new String[]{"url", "reset_url", "privacyUrl", "aboutUrl", "termUrl", "faqUrl", "disclaimerUrl", "push_url"}) {
            fields.append(fields.length() == 0 ? "" : ",").append("\"").append(key)
                    .append("\":{\"stringValue\":\"" + BASE + "/").append(key).append("\"}");
        }
        return "{\"name\":\"config\",\"fields\":{" + fields + "}}";
    }

    @Test
    public void firstStartStoresTheConfigUrlsAndOpensLogin() throws IOException {
        reply(CONFIG_PATH, configDocument());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Version: 1.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());

        waitFor(splash::isFinishing);
        open(LoginActivity.class);
        UserDefaults prefs = new UserDefaults(app);
        assertEquals(BASE + "/url", prefs.getConfigURL());
        assertEquals(BASE + "/termUrl", prefs.getTermUrl());
        assertEquals(BASE + "/push_url", prefs.getPushUrl());
    }

    @Test
    public void aConfigReplyWithoutFieldsOrAFailedRequestShowsAToast() throws IOException {
        // A named document with no fields member, which the test expects to be handled as a failed
        // connection.
        reply(CONFIG_PATH, "{\"name\":\"config\"}");
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> "Cant Establish connection".equals(ShadowToast.getTextOfLatestToast()));

        replies.clear();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> "HTTP 404 Not Found".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(splash.isFinishing());
        assertTrue(new UserDefaults(app).getConfigURL().isEmpty());
    }

    @Test
    public void laterStartsRouteByLoginTermsAndAutoLogout() {
        UserDefaults prefs = new UserDefaults(app);
        // A stored config URL makes this a later start; each step sets one more flag, so the route
        // goes terms, Login, Demo, and auto-logout returns to Login while clearing both flags.
        prefs.setConfigURL(BASE + "/url");
        prefs.save();
        assertEquals(TOSActivity.class, startAgain().getClass());

        prefs.setTos(true);
        prefs.save();
        assertEquals(LoginActivity.class, startAgain().getClass());

        prefs.setLoggedIn(true);
        prefs.save();
        assertEquals(DemoActivity.class, startAgain().getClass());

        prefs.setShouldAutoLogout(true);
        prefs.save();
        assertEquals(LoginActivity.class, startAgain().getClass());
        assertFalse(prefs.isLoggedIn());
        assertFalse(prefs.shouldAutoLogout());
    }

    @Test
    public void aStartSentToTheBackgroundBeforeTheServiceAnswersRoutesOnReturn() {
        UserDefaults prefs = new UserDefaults(app);
        prefs.setConfigURL(BASE + "/url");
        prefs.setTos(true);
        prefs.save();
        // Paused and stopped right after the first resume, then restarted, so the routing has to
        // happen on the return to the foreground.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class)
                .create().start().resume().pause().stop();
        splash.restart().resume();
        waitFor(splash.get()::isFinishing);
        assertEquals(LoginActivity.class, nextActivity().getClass());
    }

    /**
     * Builds a fresh splash, waits for it to finish and returns what it started, one routing
     * decision per call.
     */
    private Object startAgain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(splash::isFinishing);
        return nextActivity();
    }
}
