package com.milavia.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class OurUtility {

    /**
     * Stops the SSL tunnel that SSLHelper started, through the pid file it wrote; does nothing
     * when there is none.
     */
    public static void stop() {
        File pidFile = new File(Constants.HOME + Constants.PID);
        if (!pidFile.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(pidFile))) {
            Runtime.getRuntime().exec(new String[]{"kill", reader.readLine().trim()}).waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pidFile.delete();
    }
}
