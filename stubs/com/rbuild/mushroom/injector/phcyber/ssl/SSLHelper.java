package com.rbuild.mushroom.injector.phcyber.ssl;

import android.content.Context;

import com.milavia.model.Constants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Stand-in for the bundled SSL tunnel (its `ssl1` executable, not served): runs Debian's stunnel
 * as a TLS client from 127.0.0.1:localPort to host:port.
 */
public class SSLHelper {

    public static void runSSL(Context context, int localPort, String host, int port, String sni) throws IOException, InterruptedException {
        File config = new File(Constants.HOME + Constants.CONFIG);
        try (FileWriter writer = new FileWriter(config)) {
            writer.write(Constants.DEF_CONFIG + "[ssl]\nclient = yes\n"
                    + "accept = 127.0.0.1:" + localPort + "\n"
                    + "connect = " + host + ":" + port + "\n"
                    + (sni.isEmpty() ? "" : "sni = " + sni + "\n"));
        }
        // stunnel listens, goes to the background and writes the pid file that the config names.
        new ProcessBuilder("stunnel", config.getPath()).inheritIO().start().waitFor();
    }
}
