/*
 * Supplies the host side for the Robolectric tests. It starts the router with a seeded state file
 * that overrides can change, and sets a proxy that sends the app's HTTP to that router. It also
 * runs a loop that handles started DataService intents and advances the main looper until a
 * condition holds.
 */
package com.valdavo.jiofidashboard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import router.RouterStandIn;

/**
 * Does the Android host's part under Robolectric: runs each intent that the app starts for
 * DataService as Android would, and runs the main looper with the clock, so that the app's
 * polling fires and Volley's replies arrive. It also starts the router stand-in and points the
 * app's requests at it through http.proxyHost and http.proxyPort.
 */
class AppHost {

    static RouterStandIn startRouter(Path stateFile) throws IOException {
        RouterStandIn router = new RouterStandIn(stateFile);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // start(0) returns the port used as the proxy port, so app requests reach the router
        // whatever host they name.
        System.setProperty("http.proxyPort", Integer.toString(router.start(0)));
        return router;
    }

    /** Starts the router seeded from the tests' state file, with "key=value" overrides. */
    static RouterStandIn startRouter(String... overrides) throws IOException {
        Properties state = new Properties();
        try (InputStream in = AppHost.class.getResourceAsStream("/router-test.properties")) {
            state.load(in);
        }
        for (String override : overrides) {
            // Each override is split at its first "=", so values may contain "=", but every
            // override must contain one.
            state.setProperty(override.split("=", 2)[0], override.split("=", 2)[1]);
        }
        // The merged state is written to a temp file because RouterStandIn takes a Path.
        Path file = Files.createTempFile("router", ".properties");
        try (Writer writer = Files.newBufferedWriter(file)) {
            state.store(writer, null);
        }
        return startRouter(file);
    }

    /** Runs the app until the condition holds or the time is up; returns the condition. */
    static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // Each started intent is handled synchronously on this thread until the started
                // list is empty.
                Robolectric.buildIntentService(DataService.class, intent).create().handleIntent();
            }
            // Advancing the looper clock fires any due polls, and the real sleep gives network
            // replies time to arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // The condition is checked once more, so one that turns true in the last round still
        // counts.
        return condition.getAsBoolean();
    }

    static void runFor(long millis) throws InterruptedException {
        runUntil(() -> false, millis);
    }
}
