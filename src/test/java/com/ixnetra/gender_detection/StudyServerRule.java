package com.ixnetra.gender_detection;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.UploadServer;

import static org.junit.Assert.assertTrue;

/** Starts the study server's stand-in from stubs/ on a free port and points the app's uploads at it. */
public class StudyServerRule extends ExternalResource {

    private HttpServer server;
    private File folder;

    @Override
    protected void before() throws Exception {
        // A folder per test, so a file uploaded in one test cannot satisfy another's check.
        folder = Files.createTempDirectory("uploads").toFile();
        // Port 0 takes a free port. The app reads the address from the "upload.uri" property set
        // next.
        server = UploadServer.start(0, folder);
        System.setProperty("upload.uri", "http://localhost:" + server.getAddress().getPort() + "/upload");
    }

    @Override
    protected void after() {
        stop();
        // Cleared so code run later does not post to this server once it is stopped.
        System.clearProperty("upload.uri");
    }

    /** Leaves nothing listening at the upload address. */
    void stop() {
        server.stop(0);
    }

    /** The file of that name as it arrived at the server. */
    File uploaded(final String name) {
        return new File(folder, name);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void await(final BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms of sleep give the 10 s limit.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
