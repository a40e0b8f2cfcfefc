/*
 * Application object that keeps a static reference to itself, set in onCreate, along with static
 * connection flags and the suffix added to login passwords. It supplies WorkManager's
 * configuration and helpers that screens share: a permission check, writing the credentials and
 * the device id to text files in a milavia folder on external storage, starting background
 * threads, and registering the push id with the server on an I/O thread.
 */
package com.milavia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Configuration;

import app.utils.UserDefaults;

import com.milavia.requestHandler.ApiUtils;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Application extends android.app.Application implements Configuration.Provider {

    /**
     * Static so they outlive any one screen; the test host resets all three before each test.
     */
    public static boolean isConnected;
    public static boolean isOpenConnect;
    public static boolean isConnectAttempted;

    private static Application instance;

    /**
     * Appended to the password of every login request.
     */
    public String suffix = "";

    /**
     * Null until onCreate has run.
     */
    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Lets WorkManager initialise on demand, the first time the app asks for it.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /**
     * Stops at the first permission not granted; an empty array yields true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void writeToSDFile(String user, String password) {
        // Stored on one line as user~~password, e.g. good-key~~good-key, which the login screen
        // reads back to prefill the key.
        writeSDFile("cred.txt", user + "~~" + password);
    }

    public void writeUDIDToSDFile(String udid) {
        writeSDFile("udid.txt", udid);
    }

    private void writeSDFile(String fileName, String content) {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/milavia");
        dir.mkdirs();
        // A write error is caught and only printed, so callers get no signal that the file was not
        // written.
        try (FileWriter writer = new FileWriter(new File(dir, fileName))) {
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void runInBackground(Runnable runnable) {
        // Each call starts a new, unpooled thread.
        new Thread(runnable).start();
    }

    public void updatePushID() {
        UserDefaults prefs = new UserDefaults(this);
        // Posts the user name, push id, the platform "android" and the package name to the saved
        // push URL; any reply is ignored and only errors are logged.
        ApiUtils.getAPIService().setPush(prefs.getPushUrl(), prefs.getUserName(), prefs.getOneSignalID(), "android", getPackageName())
                .subscribeOn(Schedulers.io())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String str) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Push", "Could not register the push id", e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
