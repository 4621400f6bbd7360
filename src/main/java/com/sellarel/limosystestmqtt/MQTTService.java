package com.sellarel.limosystestmqtt;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps one connection to an MQTT broker (Eclipse Paho, tcp://host:port) for the app.
 * <p>
 * Requests arrive as startService intents with one of the ACTION_* actions and their arguments
 * in a Bundle under {@link #ACTION_ARGS}; they run one at a time on a worker thread. The outcome
 * goes out as broadcasts (Context.sendBroadcast): {@link #ON_STATUS_CHANGED} with the
 * {@link MQTTConnectionStatus} name under {@link #STATUS_CODE} and a text under
 * {@link #MESSAGE_STR}, {@link #ON_MESSAGE_RECEIVED} with {@link #TOPIC_STR} and
 * {@link #MESSAGE_STR}, and {@link #ON_EXCEPTION} with {@link #MESSAGE_STR}.
 */
public class MQTTService extends Service
{
    public static final String TAG = MQTTService.class.getCanonicalName();

    private static final String PREFIX = "com.sellarel.limosystestmqtt.MQTTService.";

    // Requests (intent actions)
    public static final String ACTION_CONNECT        = PREFIX + "ACTION_CONNECT";
    public static final String ACTION_DISCONNECT     = PREFIX + "ACTION_DISCONNECT";
    public static final String ACTION_SUBSCRIBE      = PREFIX + "ACTION_SUBSCRIBE";
    public static final String ACTION_UNSUBSCRIBE    = PREFIX + "ACTION_UNSUBSCRIBE";
    public static final String ACTION_SEND_MSG       = PREFIX + "ACTION_SEND_MSG";
    public static final String ACTION_REQUEST_STATUS = PREFIX + "ACTION_REQUEST_STATUS";

    // Broadcasts (intent actions)
    public static final String ON_MESSAGE_RECEIVED   = PREFIX + "ON_MESSAGE_RECEIVED";
    public static final String ON_STATUS_CHANGED     = PREFIX + "ON_STATUS_CHANGED";
    public static final String ON_EXCEPTION          = PREFIX + "ON_EXCEPTION";
    public static final String ON_NOTIFICATION       = PREFIX + "ON_NOTIFICATION";

    /**
     * Extra of a request intent: the Bundle with the request's arguments.
     */
    public static final String ACTION_ARGS           = PREFIX + "ACTION_ARGS";

    // Keys of the request arguments and the broadcast extras
    public static final String BROKER_ADDR_STR       = PREFIX + "BROKER_ADDR_STR";
    public static final String BROKER_PORT_INT       = PREFIX + "BROKER_PORT_INT";
    public static final String CLIENT_ID             = PREFIX + "CLIENT_ID";
    public static final String TOPIC_STR             = PREFIX + "TOPIC_STR";
    public static final String MESSAGE_STR           = PREFIX + "MESSAGE_STR";
    public static final String STATUS_CODE           = PREFIX + "STATUS_CODE";

    /**
     * State of the broker connection. Broadcast by name under STATUS_CODE.
     */
    public enum MQTTConnectionStatus
    {
        CONNECTING,
        CONNECTED,
        NOTCONNECTED_WAITINGFORINTERNET,
        NOTCONNECTED_USERDISCONNECT,
        NOTCONNECTED_DATADISABLED,
        NOTCONNECTED_UNKNOWNREASON;

        /**
         * The status broadcast under STATUS_CODE; NOTCONNECTED_UNKNOWNREASON for null or an
         * unknown code.
         */
        public static MQTTConnectionStatus parseCode(String code)
        {
            if (code != null)
            {
                for (MQTTConnectionStatus s : values())
                {
                    if (s.name().equals(code))
                    {
                        return s;
                    }
                }
            }
            return NOTCONNECTED_UNKNOWNREASON;
        }
    }

    /**
     * Runs the requests one at a time, off the main thread (Paho calls block).
     */
    private ExecutorService worker;

    /**
     * Set and used on the worker thread; Paho's threads only compare against it.
     */
    private volatile MqttClient client = null;

    private volatile MQTTConnectionStatus status = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
    private volatile String statusMessage = "";

    @Override
    public void onCreate()
    {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        // A restart by the system brings no intent: there is nothing to do then.
        if (intent != null && intent.getAction() != null)
        {
            final String action = intent.getAction();
            final Bundle args = intent.getBundleExtra(ACTION_ARGS);
            worker.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    handleAction(action, args == null ? new Bundle() : args, startId);
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                closeClient();
            }
        });
        worker.shutdown();
        super.onDestroy();
    }

    private void handleAction(String action, Bundle args, int startId)
    {
        if (ACTION_CONNECT.equals(action))
        {
            connect(args.getString(BROKER_ADDR_STR), args.getInt(BROKER_PORT_INT, MQTTConstants.MQTT_DEFAULT_BROKER_PORT_NUMBER),
                    args.getString(CLIENT_ID));
        }
        else if (ACTION_DISCONNECT.equals(action))
        {
            disconnect();
            // Stops only if no newer request came in meanwhile.
            stopSelfResult(startId);
        }
        else if (ACTION_SUBSCRIBE.equals(action))
        {
            subscribe(args.getString(TOPIC_STR));
        }
        else if (ACTION_UNSUBSCRIBE.equals(action))
        {
            unsubscribe(args.getString(TOPIC_STR));
        }
        else if (ACTION_SEND_MSG.equals(action))
        {
            sendMessage(args.getString(TOPIC_STR), args.getString(MESSAGE_STR));
        }
        else if (ACTION_REQUEST_STATUS.equals(action))
        {
            broadcastStatus();
        }
        else
        {
            Log.w(TAG, "Unknown action " + action);
        }
    }

    private void connect(String host, int port, String clientId)
    {
        if (host == null || host.trim().isEmpty() || clientId == null || clientId.isEmpty())
        {
            broadcastException("Can't connect: broker address and client id are required");
            return;
        }
        // A new connect replaces the current connection.
        closeClient();

        String uri = "tcp://" + host.trim() + ":" + port;
        setStatus(MQTTConnectionStatus.CONNECTING, uri);
        try
        {
            MqttClient newClient = new MqttClient(uri, clientId, new MemoryPersistence());
            newClient.setCallback(new ClientCallback(newClient));

            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(MQTTConstants.CLEAN_START);
            options.setKeepAliveInterval(MQTTConstants.KEEP_ALIVE_SECONDS);
            options.setAutomaticReconnect(true);

            client = newClient;
            newClient.connect(options);
            setStatus(MQTTConnectionStatus.CONNECTED, uri);
        }
        catch (MqttException e)
        {
            closeClient();
            broadcastException(describe(e));
            setStatus(MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON, describe(e));
        }
        catch (IllegalArgumentException e)
        {
            // A broker address that doesn't make a valid URI.
            closeClient();
            broadcastException(describe(e));
            setStatus(MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON, describe(e));
        }
    }

    private void disconnect()
    {
        closeClient();
        setStatus(MQTTConnectionStatus.NOTCONNECTED_USERDISCONNECT, "");
    }

    private void subscribe(String topic)
    {
        if (checkReady(topic))
        {
            try
            {
                client.subscribe(topic, MQTTConstants.QUALITIES_OF_SERVICE[0]);
            }
            catch (MqttException e)
            {
                broadcastException(describe(e));
            }
        }
    }

    private void unsubscribe(String topic)
    {
        if (checkReady(topic))
        {
            try
            {
                client.unsubscribe(topic);
            }
            catch (MqttException e)
            {
                broadcastException(describe(e));
            }
        }
    }

    private void sendMessage(String topic, String message)
    {
        if (checkReady(topic))
        {
            try
            {
                byte[] payload = (message == null ? "" : message).getBytes("UTF-8");
                client.publish(topic, payload, MQTTConstants.QUALITIES_OF_SERVICE[0], false);
            }
            catch (MqttException e)
            {
                broadcastException(describe(e));
            }
            catch (UnsupportedEncodingException e)
            {
                broadcastException(e.getMessage());
            }
        }
    }

    /**
     * Broadcasts an exception and returns false unless connected and the topic is given.
     */
    private boolean checkReady(String topic)
    {
        if (topic == null || topic.isEmpty())
        {
            broadcastException("No topic");
            return false;
        }
        if (client == null || !client.isConnected())
        {
            broadcastException("Not connected");
            return false;
        }
        return true;
    }

    /**
     * Disconnects and releases the current client, if any. Errors are only logged.
     */
    private void closeClient()
    {
        if (client != null)
        {
            MqttClient old = client;
            client = null;
            try
            {
                if (old.isConnected())
                {
                    old.disconnect();
                }
            }
            catch (MqttException e)
            {
                Log.w(TAG, "disconnect: " + describe(e));
            }
            try
            {
                old.close();
            }
            catch (MqttException e)
            {
                Log.w(TAG, "close: " + describe(e));
            }
        }
    }

    private void setStatus(MQTTConnectionStatus newStatus, String message)
    {
        status = newStatus;
        statusMessage = message == null ? "" : message;
        broadcastStatus();
    }

    private void broadcastStatus()
    {
        Intent intent = new Intent(ON_STATUS_CHANGED);
        intent.putExtra(STATUS_CODE, status.name());
        intent.putExtra(MESSAGE_STR, statusMessage);
        sendBroadcast(intent);
    }

    private void broadcastException(String message)
    {
        Log.w(TAG, message);
        Intent intent = new Intent(ON_EXCEPTION);
        intent.putExtra(MESSAGE_STR, message);
        sendBroadcast(intent);
    }

    private static String describe(Throwable t)
    {
        if (t == null)
        {
            return "";
        }
        return t.getMessage() != null ? t.getMessage() : t.toString();
    }

    /**
     * Paho's callbacks for one client; they run on Paho's threads. Events of a client that has
     * been replaced are ignored.
     */
    private class ClientCallback implements MqttCallbackExtended
    {
        private final MqttClient owner;

        ClientCallback(MqttClient owner)
        {
            this.owner = owner;
        }

        private boolean isCurrent()
        {
            return client == owner;
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI)
        {
            // The first connection is reported by connect itself.
            if (reconnect && isCurrent())
            {
                setStatus(MQTTConnectionStatus.CONNECTED, serverURI);
            }
        }

        @Override
        public void connectionLost(Throwable cause)
        {
            if (isCurrent())
            {
                setStatus(MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON, describe(cause));
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message)
        {
            String text;
            try
            {
                text = new String(message.getPayload(), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                text = new String(message.getPayload());
            }
            Intent intent = new Intent(ON_MESSAGE_RECEIVED);
            intent.putExtra(TOPIC_STR, topic);
            intent.putExtra(MESSAGE_STR, text);
            sendBroadcast(intent);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token)
        {
        }
    }
}
