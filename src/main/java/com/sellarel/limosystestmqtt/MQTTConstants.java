package com.sellarel.limosystestmqtt;

import com.ibm.mqtt.MqttPersistence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MQTTConstants 
{
    /**
     * Prefix for every action and extra name below; it is also the SharedPreferences file name
     * used by MQTTServiceDelegate.
     */
    public static final String APP_ID = "com.sellarel.mqtt";

    // constants used to notify the Service of user requests
    public static final String MQTT_PING_ACTION                  = APP_ID + ".PING";

    // constants used for status updates
    public static final String MQTT_STATUS_INTENT                = APP_ID + ".STATUS";
    public static final String MQTT_STATUS_MSG                   = APP_ID + ".STATUS_MSG";

    // constants used for received messages
    public static final String MQTT_MSG_RECEIVED_INTENT          = APP_ID + ".MSGRECVD";
    public static final String MQTT_MSG_RECEIVED_TOPIC           = APP_ID + ".MSGRECVD_TOPIC";
    public static final String MQTT_MSG_RECEIVED_MSG             = APP_ID + ".MSGRECVD_MSGBODY";
    
    // constants used to tell the Service to publish a message
    public static final String MQTT_PUBLISH_MSG_INTENT           = APP_ID + ".SENDMSG";
    public static final String MQTT_PUBLISH_MSG_TOPIC            = APP_ID + ".SENDMSG_TOPIC";
    public static final String MQTT_PUBLISH_MSG                  = APP_ID + ".SENDMSG_MSG";
    
    // constants used to tell the Service to subscribe to given topic
    public static final String MQTT_SUBSCRIBE_TOPIC_INTENT                = APP_ID + ".SUBSCRIBE";
    public static final String MQTT_SUBSCRIBE_TOPIC_NAME                  = APP_ID + ".SUBSCRIBE_TOPIC";
    
    // constants used to tell the Service to unsubscribe from given topic
    public static final String MQTT_UNSUBSCRIBE_TOPIC_INTENT           = APP_ID + ".UNSUBSCRIBE";
    public static final String MQTT_UNSUBSCRIBE_TOPIC_NAME             = APP_ID + ".UNSUBSCRIBE_TOPIC";
    
    //Server Response Intent
    public static final String MQTT_SERVER_RESPONSE_INTENT = APP_ID + ".SERVER_RESPONSE";

    // constants used by status bar notifications
    public static final int MQTT_NOTIFICATION_ONGOING            = 1;
    public static final int MQTT_NOTIFICATION_UPDATE             = 2;

    // constants specific to the MQTT communication protocol
    public static final short         KEEP_ALIVE_SECONDS            = 3;
    public static final String        MQTT_STATUS_CODE              = APP_ID + ".STATUS_CODE";
        
    
    /**
     * These fields are mutable statics, so every component in the process sees the same values.
     */
    public static  boolean       APP_STATUS            			= false;
    public static  String        MQTT_BROKER_NAME              = "";
    public static  String        MQTT_BROKER_BACKUP_NAME       = "";
    /**
     * 1883 is the standard unencrypted MQTT port.
     */
    public static  int           MQTT_BROKER_PORT_NUMBER       = 1883;
    public static  int           MQTT_BROKER_BACKUP_PORT_NUMBER       = 1883;
    public static final MqttPersistence USE_PERSISTENCE               = null;
    /**
     * One QoS entry per subscribed topic; 2 is MQTT's exactly-once level.
     */
    public static final int[]           QUALITIES_OF_SERVICE          = { 2 };
    
    /**
     * MQTTServiceDelegate.prepareClientIDSharedPreferences overwrites this with the device's
     * ANDROID_ID.
     */
    public static       String        CLIENT_ID                     = "com.sellarel" ;
    /**
     * false asks the broker to keep the session and its subscriptions across reconnects.
     */
    public static final boolean       CLEAN_START                   = false;

    public static final int           MAX_MQTT_CLIENTID_LENGTH      = 22;
    public static final int           MQTT_DEFAULT_BROKER_PORT_NUMBER = 1883;
    
    //Hashset for subscribed topics
    public static HashSet<String> TOPIC_SET = new HashSet<String>();
    /**
     * Kept separately from TOPIC_SET; the delegate's topic helpers only update TOPIC_SET.
     */
    public static List<String> TOPIC_LIST = new ArrayList<String>();
    
};
