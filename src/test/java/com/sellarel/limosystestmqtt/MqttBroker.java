/*
 * Runs a mosquitto process as a JUnit rule for one test class, on the port read from the app's
 * res/raw/config, and kills it in after. before returns only once a TCP connect to that port
 * succeeds. Services hands MQTTService the start intents the app queued under Robolectric,
 * creating one service instance on first use and reusing it until destroy.
 */
package com.sellarel.limosystestmqtt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Debian's mosquitto on the port res/raw/config names, for one test class; and MQTTService run the way Android would. */
public class MqttBroker extends ExternalResource {
    public int port;
    private Process process;

    @Override
    protected void before() throws Throwable {
        String config = new String(Files.readAllBytes(Paths.get("src/main/res/raw/config")), StandardCharsets.UTF_8);
        // The config is scanned as text, not parsed as JSON: the first digits after the key are
        // taken, e.g. "MQTT_BROKER_PORT": 1883 gives 1883.
        Matcher m = Pattern.compile("\"MQTT_BROKER_PORT\"\\s*:\\s*(\\d+)").matcher(config);
        if (!m.find()) {
            throw new IllegalStateException("no MQTT_BROKER_PORT in res/raw/config");
        }
        port = Integer.parseInt(m.group(1));
        // The absolute path is used when it is executable; otherwise the name is looked up on
        // PATH.
        String exe = new File("/usr/sbin/mosquitto").canExecute() ? "/usr/sbin/mosquitto" : "mosquitto";
        process = new ProcessBuilder(exe, "-p", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(new File("target/mosquitto.log")).start();
        // Polls every 50 ms for up to 10 s; a failed connect means nothing listens yet, and a dead
        // process ends the wait early.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end || !process.isAlive()) {
                    throw new IllegalStateException("mosquitto did not start on port " + port + ", see target/mosquitto.log");
                }
                Thread.sleep(50);
            }
        }
    }

    @Override
    protected void after() {
        process.destroy();
    }

    /**
     * Port 0 lets the OS choose; the socket closes on return, so the port is free and nothing
     * listens on it.
     */
    public static int freePort() throws java.io.IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Hands each startService intent the app sent to MQTTService, created on the first one, as Android would; drops the others. */
    public static final class Services {
        private ServiceController<MQTTService> controller;
        private int startId;

        public void deliver(Application app) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (!MQTTService.class.getName().equals(next.getComponent().getClassName())) {
                    continue;
                }
                // Only the first MQTTService intent creates the service, so onCreate runs once;
                // each intent then gets its own startId, counting from 1.
                if (controller == null) {
                    controller = Robolectric.buildService(MQTTService.class, next).create();
                }
                controller.withIntent(next).startCommand(0, ++startId);
            }
        }

        public void destroy() {
            if (controller != null) {
                controller.destroy();
            }
        }
    }
}
