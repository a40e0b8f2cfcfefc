package com.milavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start, not a test (README): starts the app from the manifest's launcher activity as
 * Robolectric hosts it, against the running stand-in backend, follows the screens it opens and
 * prints the texts each shows. With -Dkey=KEY it types the key on Login and taps Login.
 */
public class StartApp extends AppHost {

    @Test
    public void start() throws InterruptedException {
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        String key = System.getProperty("key", "");
        Activity screen = nextActivity();
        while (screen != null) {
            for (int i = 0; i < 50 && shadowOf(app).peekNextStartedActivity() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                startServices();
            }
            System.out.println("== " + screen.getClass().getSimpleName());
            for (TextView text : textViews(screen.getWindow().getDecorView())) {
                if (text.getText().length() > 0) {
                    System.out.println("   " + text.getText());
                }
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            }
            EditText keyField = screen.findViewById(R.id.et_password);
            if (keyField != null && !key.isEmpty() && shadowOf(app).peekNextStartedActivity() == null) {
                keyField.setText(key);
                screen.findViewById(R.id.btn_login).performClick();
                key = "";
            } else {
                screen = nextActivity();
            }
        }
    }
}
