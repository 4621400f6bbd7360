/*
 * Tests the app's MQTT communicator against the mosquitto started by MqttBroker. The recorder
 * turns every handler callback into a string in events. waitFor polls for one such string and, on
 * each poll, delivers the intents queued for MQTTService, because the service acts only when
 * intents are delivered. The first test drives the communicator the app made at start through
 * connect, publish, receive and disconnect, with a second Paho client on the same broker as the
 * other side. The second test points a new communicator at a port with no listener.
 */
package com.sellarel.limosystestmqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.JLimoMapPrototype;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The MQTT communicator against Debian's mosquitto: the app's own communicator, connected from its start, and its MQTTService. */
@RunWith(RobolectricTestRunner.class)
public class MqttJobTest {
    @ClassRule
    public static final MqttBroker broker = new MqttBroker();

    private final MqttBroker.Services services = new MqttBroker.Services();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final JLimoMapPrototype app = (JLimoMapPrototype) RuntimeEnvironment.getApplication();

    private final MQTTCommunicator.MQTTEventHandler recorder = new MQTTCommunicator.MQTTEventHandler() {
        @Override
        public void onMessageReceived(MQTTCommunicator c, String topic, String message) {
            events.add("message " + topic + " " + message);
        }

        @Override
        public void onStatusChanged(MQTTCommunicator c, MQTTCommunicator.CommunicatorStatus status, String message) {
            events.add("status " + status);
        }

        @Override
        public void onException(MQTTCommunicator c, String message) {
            events.add("exception " + message);
        }
    };

    @After
    public void stopService() {
        services.destroy();
    }

    private void waitFor(String event) {
        AppRun.waitUntil(event, () -> {
            // Without this delivery the queued service intents never run, and the wait would time
            // out.
            services.deliver(app);
            return events.contains(event);
        });
        // One more delivery passes on intents sent in reaction to the awaited event, such as the
        // subscribe after CONNECTED.
        services.deliver(app);
    }

    @Test
    public void appConnectsAtStartSubscribesToTheDeviceTopicSendsReceivesAndDisconnects() throws Exception {
        // The app's start asked MQTTService to connect its communicator; its handler subscribes to the device's topic.
        MQTTCommunicator mqtt = app.getMqttCommunicator();
        mqtt.addEventHandler(recorder);
        String clientId = DeviceUtils.getMqttClientId(app);
        MqttClient other = new MqttClient("tcp://127.0.0.1:" + broker.port, "other-side", new MemoryPersistence());
        other.connect();
        List<String> seenByBroker = new CopyOnWriteArrayList<>();
        // Paho calls this listener on its own thread, hence the thread-safe list read by the test
        // thread.
        other.subscribe(clientId, (topic, msg) -> seenByBroker.add(new String(msg.getPayload(), "UTF-8")));
        try {
            waitFor("status CONNECTED");
            assertEquals(MQTTCommunicator.CommunicatorStatus.CONNECTED, mqtt.getStatus());

            // The app publishes to its own topic, so it gets the message back as well as the other
            // client seeing it.
            mqtt.sendMessage(clientId, "ride 42 assigned");
            waitFor("message " + clientId + " ride 42 assigned");
            assertEquals("[ride 42 assigned]", seenByBroker.toString());

            // A message on another device's topic does not reach the app; the next one on its own topic does.
            other.publish("other-device", "not for this device".getBytes("UTF-8"), 1, false);
            other.publish(clientId, "from dispatcher".getBytes("UTF-8"), 1, false);
            waitFor("message " + clientId + " from dispatcher");
            assertFalse(events.toString(), events.toString().contains("not for this device"));

            // The communicator stops listening as it asks to disconnect: the service's own broadcast tells.
            List<String> codes = new CopyOnWriteArrayList<>();
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    codes.add(intent.getStringExtra(MQTTService.STATUS_CODE));
                }
            }, new IntentFilter(MQTTService.ON_STATUS_CHANGED));
            mqtt.disconnect();
            AppRun.waitUntil("the service to disconnect", () -> {
                services.deliver(app);
                return codes.contains("NOTCONNECTED_USERDISCONNECT");
            });
            // The app's connect intent runs only at the first waitFor, after the recorder was
            // added, so CONNECTING is the first recorded event.
            assertEquals("status CONNECTING", events.get(0));
            assertEquals("status CONNECTED", events.get(1));
        } finally {
            // This runs in finally so the app's shared communicator drops the recorder and the
            // other client closes even when an assertion fails.
            mqtt.removeEventHandler(recorder);
            other.disconnect();
            other.close();
        }
    }

    @Test
    public void noBrokerAndNoConnectionAreReportedAsExceptions() throws Exception {
        // This leaves only this communicator's requests for the service.
        shadowOf(app).clearStartedServices(); // the app's own connect at start is left out here
        MQTTCommunicator mqtt = new MQTTCommunicatorImpl(app);
        mqtt.addEventHandler(recorder);
        // The port was just released by freePort, so the connect finds no listener.
        int nobody = MqttBroker.freePort();
        mqtt.connect("no-broker", "127.0.0.1", nobody);
        waitFor("status DISCONNECTED");
        assertEquals(MQTTCommunicator.CommunicatorStatus.DISCONNECTED, mqtt.getStatus());
        // Only that some exception was reported is checked, not its text.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("exception ")));

        // Clearing first lets waitFor match only the exception from this send.
        events.clear();
        mqtt.sendMessage("any", "lost");
        waitFor("exception Not connected");
        mqtt.disconnect();
        // This delivers the disconnect request before @After destroys the service.
        services.deliver(app);
    }
}
