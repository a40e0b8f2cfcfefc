package app.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Marks the auto-logout as due; DemoActivity and SplashActivity act on the mark.
 */
public class AutoLogout extends Worker {

    public AutoLogout(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        UserDefaults prefs = new UserDefaults(getApplicationContext());
        prefs.setShouldAutoLogout(true);
        prefs.save();
        return Result.success();
    }
}
