/*
 * Logs a user in with one typed credential, saves the server's reply in UserDefaults and moves on
 * to DemoActivity. When no user name is saved yet and storage permission is granted, onCreate
 * prefills the field from cred.txt and reads the device id from udid.txt, both in a milavia folder
 * on external storage; otherwise both come from saved preferences. A login tap checks the field
 * and connectivity, then attemptLogin makes sure a device id exists and calls performLogin.
 * performLogin shows a progress HUD, sends the request on an IO thread and handles the JSON reply
 * on the main thread. A successful reply also schedules a one-shot auto-logout job.
 */
package com.milavia.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.utils.AutoLogout;
import app.utils.Connectivity;
import app.utils.FProgressHUD;
import app.utils.UserDefaults;

import com.milavia.Application;
import com.milavia.R;
import com.milavia.requestHandler.ApiUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class LoginActivity extends AppCompatActivity {
    EditText passwordInput;
    Button loginButton;
    TextView statusText;
    /**
     * Set in onCreate from udid.txt or preferences, and may still be null or empty when
     * attemptLogin runs, which then derives a new one.
     */
    String deviceUdid;
    /**
     * Built at the end of onCreate and used by performLogin and simulateProgressUpdate, which only
     * run after a button tap.
     */
    FProgressHUD progressHud;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump before the activity uses it, so views inflated here
        // go through ViewPump's inflation hooks.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Sets the shared isOpenConnect flag before leaving; finish() takes this screen off the back
     * stack, and the transition override after it applies the slide animation.
     */
    void openDemoActivity() {
        Application.isOpenConnect = true;
        Intent intent = new Intent(this, DemoActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * The trimmed field text is read once into creds and sent as both user name and password.
     * Without a known device id, one is derived, saved and then the storage permission is
     * requested; login starts from both the granted and the denied callback, so denial only skips
     * writing the id file. With an id already known, it is saved again and login starts at once.
     */
    void attemptLogin() {
        // Clears the message left by an earlier attempt.
        statusText.setText("");
        String creds = passwordInput.getText().toString().trim();
        if (deviceUdid == null || deviceUdid.length() == 0) {
            String androidId = Settings.Secure.getString(
                    getContentResolver(), Settings.Secure.ANDROID_ID);

            if(androidId == null){
                // Falls back to a generated id when the platform returns no ANDROID_ID.
                deviceUdid = uniqueDeviceId("milavia");
            }else {
                deviceUdid = androidId;
            }
            UserDefaults prefs = new UserDefaults(getApplicationContext());
            // Saved before the permission prompt, so the id is stored whichever callback runs
            // later.
            prefs.setUdid(deviceUdid);
            prefs.save();
            Permissions.check(this /*context*/, Manifest.permission.WRITE_EXTERNAL_STORAGE, null /*rationale*/, new PermissionHandler() {
                @Override
                public void onGranted() {
                    Application.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            // The file write runs through runInBackground, off the main thread.
                            Application.getInstance().writeUDIDToSDFile(deviceUdid);
                        }
                    });
                    // Disabled to block a second request while this one runs; both performLogin
                    // callbacks enable it again.
                    loginButton.setEnabled(false);
                    UserDefaults prefs = new UserDefaults(getApplicationContext());
                    // The config URL is the one fetchRemoteConfig in SplashActivity stored.
                    performLogin(prefs.getConfigURL(), creds, creds, deviceUdid);
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);

                    loginButton.setEnabled(false);
                    UserDefaults prefs = new UserDefaults(getApplicationContext());
                    performLogin(prefs.getConfigURL(), creds, creds, deviceUdid);
                }
            });
        } else {
            UserDefaults prefs = new UserDefaults(getApplicationContext());
            prefs.setUdid(deviceUdid);
            prefs.save();
            loginButton.setEnabled(false);
            performLogin(prefs.getConfigURL(), creds, creds, deviceUdid);
        }
    }

    /**
     * Builds a five-digit string from the last digit of the lengths of five Build fields, then a
     * UUID with that string's hash as the high 64 bits and the tag's hash as the low 64 bits.
     * Example: lengths 12, 6, 7, 14 and 9 give "26749". Devices whose field lengths match get the
     * same id for the same tag. A null tag throws on hashCode and lands in the catch, which uses
     * the hash of "serial" instead.
     */
    public static String uniqueDeviceId(String tag) {
        String devIdShort = "" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.PRODUCT.length() % 10);
        try {
            return new UUID(devIdShort.hashCode(), tag.hashCode()).toString();
        } catch (Exception e) {
            return new UUID(devIdShort.hashCode(), "serial".hashCode()).toString();
        }
    }

    /**
     * Returns null when the folder or the file is missing. Otherwise returns every line followed
     * by '\n', so an empty file gives "" and a read error mid-way returns what was read before it.
     */
    private String readFile() {
        String fileName = "cred.txt";
        File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/milavia");
        if (!appDir.exists()) {
            return null;
        }
        File myFile = new File(appDir, fileName);


        if (!myFile.exists()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(myFile));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString();
    }

    /**
     * Same lookup as readFile but trimmed, so a one-line file gives that line without its trailing
     * newline.
     */
    private String readFileForUDID() {
        String fileName = "udid.txt";
        File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/milavia");
        if (!appDir.exists()) {
            return null;
        }
        File myFile = new File(appDir, fileName);


        if (!myFile.exists()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(myFile));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString().trim();
    }

    /**
     * One AutoLogout worker runs twelve hours after scheduling, with no constraints and a linear
     * retry backoff starting at ten seconds. REPLACE on the unique name "AutoLogout" cancels any
     * pending one, so each successful login restarts the twelve-hour wait.
     */
    private void scheduleAutoLogout(){
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(AutoLogout.class)
                .setInitialDelay(12, TimeUnit.HOURS)
                .setConstraints(Constraints.NONE)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .addTag("AutoLogout")
                .build();


        WorkManager.getInstance(getApplicationContext())
                .enqueueUniqueWork("AutoLogout", ExistingWorkPolicy.REPLACE, workRequest);
    }

    void performLogin(String configURL, String username, String password, String deviceUdid) {

        // The HUD's progress animation is started alongside the request and is not tied to it.
        progressHud.show();
        simulateProgressUpdate();
        // The server receives the password with Application's suffix appended, while the
        // unsuffixed password is what gets stored on success.
        ApiUtils.getAPIService().login(configURL, username, password + Application.getInstance().suffix, deviceUdid, "289", "4")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String str) {

                        // Both are reset before parsing, so every reply path leaves the screen
                        // usable again.
                        loginButton.setEnabled(true);
                        progressHud.dismiss();
                        // A null or empty body is reported the same way as a network error.
                        if (str != null && !str.equalsIgnoreCase("")) {
                            try {
                                JSONObject jsonObject = new JSONObject(str);
                                // On "1", all five fields are read with getString or getJSONArray,
                                // which throw when a key is missing; the catch then shows the
                                // exception text.
                                if (jsonObject.getString("response_code").equals("1")) {
                                    String server_ip = jsonObject.getString("server_ip");
                                    String server_ip_du = jsonObject.getString("server_ip_du");
                                    String expire_in_days = jsonObject.getString("expire_in_days");
                                    JSONArray ip_bundle = jsonObject.getJSONArray("ip_bundle");
                                    String validity_date = jsonObject.getString("validity_date");
                                    // An empty ip_bundle stores nothing, leaves the screen open
                                    // and shows no message.
                                    if (ip_bundle != null && ip_bundle.length() > 0) {
                                        UserDefaults prefs = new UserDefaults(getApplicationContext());
                                        prefs.setUserName(username);
                                        prefs.setPassword(password);
                                        prefs.setServerList(ip_bundle.toString());
                                        prefs.setServer(server_ip);
                                        prefs.setDuServer(server_ip_du);
                                        prefs.setRemainingDays(expire_in_days);
                                        prefs.setValidity(validity_date);
                                        prefs.setLoggedIn(true);
                                        prefs.save();
                                        String[] permission = new String[]{WRITE_EXTERNAL_STORAGE};
                                        // Credentials are written to the file only when permission
                                        // is already held; no prompt is shown here.
                                        if (Application.hasPermissions(getApplicationContext(), permission)) {
                                            Application.getInstance().writeToSDFile(username, password);
                                        }
                                        // Scheduled before openDemoActivity finishes this
                                        // activity.
                                        scheduleAutoLogout();
                                        openDemoActivity();
                                        // A saved push id is sent again after each login.
                                        if(!prefs.getOneSignalID().isEmpty()){
                                            Application.getInstance().updatePushID();
                                        }
                                    }
                                } else {
                                    // A reply without "message" throws into the catch. Only a
                                    // message containing "cannot use" clears the saved server list
                                    // and the logged-in flag; any other message is just shown.
                                    String message = jsonObject.getString("message");
                                    statusText.setText(message);
                                    if(message.isEmpty() || !message.contains("cannot use")){
                                        return;
                                    }
                                    UserDefaults prefs = new UserDefaults(getApplicationContext());
                                    prefs.setServerList("");
                                    prefs.setLoggedIn(false);
                                    prefs.save();
                                }
                            } catch (Exception e) {
                                statusText.setText("" + e.getLocalizedMessage());

                            }
                        } else {
                            statusText.setText("Could not connect to server.");

                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        loginButton.setEnabled(true);

                        progressHud.dismiss();
                        statusText.setText("Could not connect to server.");
                        e.printStackTrace();

                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        passwordInput = findViewById(R.id.et_password);
        loginButton = findViewById(R.id.btn_login);
        statusText = findViewById(R.id.tv_status);
        ImageView imageView = findViewById(R.id.bg_image);
        Glide.with(this)
                .load(R.drawable.background_world)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(25)))
                .into(imageView);
        UserDefaults prefs = new UserDefaults(getApplicationContext());
        // With no saved user name, the saved files are tried first, which needs the storage
        // permission.
        if (prefs.getUserName().isEmpty()) {
            Permissions.check(this /*context*/, Manifest.permission.WRITE_EXTERNAL_STORAGE, null /*rationale*/, new PermissionHandler() {
                @Override
                public void onGranted() {
                    String content = readFile();
                    // Null when udid.txt is missing, so attemptLogin will derive a new id.
                    deviceUdid = readFileForUDID();
                    if (content != null && !content.isEmpty()) {
                        // Takes the text before the first "~~" as the field value. Example: a file
                        // holding "user1~~secret" reads as "user1~~secret\n" and fills the field
                        // with "user1". Without "~~", the whole text, newline included, is shown,
                        // and login trims it.
                        String rawContent = content.replace("/n", "");
                        String[] split = rawContent.split("~~");
                        String username = split[0];
                        passwordInput.setText(username);
                    }
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                    // Falls back to preferences even though this branch already found no saved
                    // user name.
                    passwordInput.setText(prefs.getUserName());
                    deviceUdid = prefs.getUdid();
                }
            });
        } else {
            passwordInput.setText(prefs.getUserName());
            deviceUdid = prefs.getUdid();
        }
        loginButton.setOnClickListener(view -> {
            // An empty field is ignored with no message; being offline shows a toast instead.
            if (passwordInput.getText().toString().trim().isEmpty()) {
                return;
            }

            if (Connectivity.isConnected(getApplicationContext())) {

                attemptLogin();
            } else {
                Toast.makeText(getApplicationContext(), "Please check your internet", Toast.LENGTH_SHORT).show();
                return;
            }
        });
        ImageView rightIcon = findViewById(R.id.right_icon);
        ImageView leftIcon = findViewById(R.id.left_icon);
        // 145 = visible password text, 129 = hidden password text
        rightIcon.setOnClickListener(view -> {
            if (passwordInput.getInputType() == 145) {
                rightIcon.setImageResource(R.drawable.show);
                passwordInput.setInputType(129);
            } else {
                rightIcon.setImageResource(R.drawable.hide);
                passwordInput.setInputType(145);
            }
            // Moves the cursor to the end of the trimmed text after the input type changes.
            passwordInput.setSelection(passwordInput.getText().toString().trim().length());
        });
        // Does the same toggle as the right icon, and also updates the right icon's image.
        leftIcon.setOnClickListener(view -> {
            if (passwordInput.getInputType() == 145) {
                rightIcon.setImageResource(R.drawable.show);
                passwordInput.setInputType(129);
            } else {
                rightIcon.setImageResource(R.drawable.hide);
                passwordInput.setInputType(145);
            }
            passwordInput.setSelection(passwordInput.getText().toString().trim().length());
        });
        progressHud = FProgressHUD.create(this)
                .setStyle(FProgressHUD.Style.PIE_DETERMINATE)
                .setAutoDismiss(false)
                .setLabel("Please wait");
    }

    /**
     * Counts from 1 to 100 on the main-thread handler: the first step after 50 ms, then one every
     * 30 ms, so 100 is reached after 50 + 99 × 30 = 3020 ms. At 100 the counter goes back to 0 and
     * nothing is reposted. Each call starts its own independent counter.
     */
    public void simulateProgressUpdate() {
        progressHud.setMaxProgress(100);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            int mProgressStatus = 0;

            public void run() {
                mProgressStatus++;
                progressHud.setProgress(mProgressStatus);
                if (mProgressStatus < 100) {
                    handler.postDelayed(this, 30);
                } else {
                    mProgressStatus = 0;
                }
            }
        }, 50);
    }
}
