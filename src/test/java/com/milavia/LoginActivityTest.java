/*
 * Robolectric tests of the login screen against AppHost's loopback server. A login posts the typed
 * key as both user name and password, along with the device id. The tests follow each outcome: a
 * good reply saves the account and credentials file and opens the server list, codes 0 and 2 show
 * the server's message, a failed request reports it could not connect, and blank input or no
 * network leaves the button usable. They also cover prefilling the key from the credentials file,
 * the show-key icons and posting the push id.
 */
package com.milavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.utils.UserDefaults;

import com.milavia.activity.DemoActivity;
import com.milavia.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

public class LoginActivityTest extends AppHost {

    private LoginActivity login;

    /**
     * Keeps the screen in the field that status() and the assertions read.
     */
    private void loginWith(String key) {
        login = logIn(key);
    }

    private String status() {
        return ((TextView) login.findViewById(R.id.tv_status)).getText().toString();
    }

    @Test
    public void theKeyIsPrefilledFromTheCredentialsFile() throws IOException {
        // Storage permission is granted so the screen can read and write the files under external
        // storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "milavia");
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "cred.txt"))) {
            // The same user~~password shape that Application.writeToSDFile writes.
            writer.write("saved-key~~saved-key");
        }
        try (FileWriter writer = new FileWriter(new File(dir, "udid.txt"))) {
            writer.write("saved-udid");
        }
        // Code 0 refuses the key, so the flow stops at the status message and the test can inspect
        // the request.
        reply("/login", "{\"response_code\":0,\"message\":\"Invalid key.\"}");
        UserDefaults prefs = new UserDefaults(app);
        prefs.setConfigURL(BASE + "/login");
        prefs.save();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("saved-key", ((EditText) login.findViewById(R.id.et_password)).getText().toString());
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> status().equals("Invalid key."));
        // The whole form body is pinned: the udid comes from udid.txt and is followed by the rId
        // and rLevel fields.
        assertEquals("/login username=saved-key&pass=saved-key&udid=saved-udid&rId=289&rLevel=4", requests.get(0));
        // The id read from the file is also saved into preferences.
        assertEquals("saved-udid", prefs.getUdid());
    }

    @Test
    public void aGoodKeySavesTheAccountAndOpensDemoWithItsServers() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        reply("/login", loginReply(serverList("127.0.0.1:1", "127.0.0.1:2")));
        loginWith("good-key");
        waitFor(login::isFinishing);
        assertTrue(requests.get(0).startsWith("/login username=good-key&pass=good-key&udid="));
        UserDefaults prefs = new UserDefaults(app);
        assertTrue(prefs.isLoggedIn());
        assertEquals("30", prefs.getRemainingDays());
        File credentials = new File(Environment.getExternalStorageDirectory(), "milavia/cred.txt");
        // Written through Application.writeToSDFile as key~~key.
        assertEquals("good-key~~good-key", new String(Files.readAllBytes(credentials.toPath())));

        DemoActivity demo = open(DemoActivity.class);
        RecyclerView list = demo.findViewById(R.id.recycle_view);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void aRefusedKeyShowsTheMessageAndCannotUseClearsTheLogin() throws IOException {
        UserDefaults prefs = new UserDefaults(app);
        prefs.setLoggedIn(true);
        prefs.setServerList("[]");
        prefs.save();
        reply("/login", "{\"response_code\":0,\"message\":\"Invalid key.\"}");
        loginWith("bad-key");
        waitFor(() -> status().equals("Invalid key."));
        // A plain refusal with code 0 leaves an earlier logged-in flag untouched.
        assertTrue(prefs.isLoggedIn());

        reply("/login", "{\"response_code\":2,\"message\":\"Another device has it, you cannot use it here.\"}");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> status().startsWith("Another device"));
        // Code 2 clears the logged-in flag and the saved server list, which then reads back as an
        // empty string, while the screen stays open.
        assertFalse(prefs.isLoggedIn());
        assertEquals("", prefs.getServerList());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aFailedRequestSaysItCouldNotConnect() {
        // No reply is registered for /login here, so the request fails, either refused or answered
        // 404.
        loginWith("some-key");
        waitFor(() -> status().equals("Could not connect to server."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(100, progressShown());
    }

    @Test
    public void anEmptyKeyOrNoNetworkSendsNothing() {
        loginWith("  ");
        // Whitespace-only input leaves the button enabled.
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        // With no active network, Connectivity.isConnected is false, so the screen shows the toast
        // and keeps the button enabled.
        shadowOf((ConnectivityManager) app.getSystemService(app.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) login.findViewById(R.id.et_password)).setText("some-key");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Please check your internet", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void eitherEyeIconShowsAndHidesTheKey() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText key = login.findViewById(R.id.et_password);
        ImageView eye = login.findViewById(R.id.right_icon);
        // The left icon also toggles the key: the field changes input type and the right eye
        // switches to the hide image, and tapping the eye reverses both.
        login.findViewById(R.id.left_icon).performClick();
        assertEquals(145, key.getInputType());
        assertEquals(R.drawable.hide, shadowOf(eye.getDrawable()).getCreatedFromResId());
        eye.performClick();
        assertEquals(129, key.getInputType());
        assertEquals(R.drawable.show, shadowOf(eye.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aStoredPushIdIsPostedAfterLogin() throws IOException {
        // The push id is written straight into the preferences file because UserDefaults has no
        // setter for it.
        app.getSharedPreferences("milavia", 0).edit().putString("one_signal_id", "push-42").apply();
        UserDefaults prefs = new UserDefaults(app);
        prefs.setPushUrl(BASE + "/push");
        prefs.save();
        reply("/login", loginReply(serverList("127.0.0.1:1", "127.0.0.1:2")));
        loginWith("good-key");
        // Waits for a post to /push that carries the user name and the push id; the remaining
        // fields are not checked.
        waitFor(() -> requests.stream().anyMatch(r -> r.startsWith("/push username=good-key&player_id=push-42")));
    }
}
