package com.pellelia.cfs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubserver.SurveyServer;

/**
 * What many tests repeat: the stand-in survey server on a free port with its own state folder,
 * the app pointed at it by its debug setting, and idling the main looper until a task is done.
 */
public class AppHelper {
    public static SurveyServer server;

    /** Starts the server; a connected device is one the server already knows. */
    public static SurveyServer startServer(boolean connected) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File state = Files.createTempDirectory("survey-state").toFile();
        if (connected) {
            Files.write(new File(state, "connected.txt").toPath(),
                    Utility.getWifiMacAddress(context).getBytes(StandardCharsets.UTF_8));
        }
        server = new SurveyServer(new File("stubs/server/data"), state);
        int port = server.start(0);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(Utility.DEBUG_SERVER_URL, "http://127.0.0.1:" + port + SurveyServer.API).commit();
        return server;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs the main looper, with short sleeps for background threads, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
