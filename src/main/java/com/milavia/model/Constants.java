/*
 * Builds file paths under the app's private files directory, plus a default configuration text
 * whose log and pid lines point into that directory.
 */
package com.milavia.model;

import com.milavia.Application;

public class Constants {

    /**
     * This is evaluated when the class loads, so the Application instance must already exist. The
     * trailing "/" lets names be appended directly.
     */
    public static final String HOME = Application.getInstance().getFilesDir().getAbsolutePath() + "/";

    public static final String LOG = "log";
    public static final String PID = "pid";
    public static final String CONFIG = "config";
    public static final String EXECUTABLE = "ssl1";

    /**
     * For example, the output line becomes HOME followed by "log".
     */
    public static final String DEF_CONFIG = "# Do not change the following lines\n" +
            "log = overwrite\n" +
            "output = "+ HOME + LOG +"\n" +
            "pid = "+ HOME + PID +"\n" +
            "# Less verbosity, prevent log from getting too long\n" +
            "# Set debug = 7 if you want more verbosity.\n" +
            "debug = 4\n" +
            "\n" +
            "# Now add your configs\n";
}
