package com.sellarel.limosystestmqtt;

/*
 * This interface defines a set of generic methods implemented by any MQTT broker communicator.
 * These methods allow an app to interact with an MQTT broker 
 */
public interface MQTTCommunicator
{
    //Method used to connect to an MQTT broker given a client id, a host and a port
    public void connect(String clientId, String host, int port);
    
    //Method used to disconnect from an MQTT broker
    public void disconnect();
    
    //Method used to subscribe for receiving messages to the specified topic
    public void subscribe(String topic);
    
    //Method used for unsubscribing for receiving messages to the specified topic
    public void unsubscribe(String topic);
    
    //Method used for sending a message to the specified topic
    public void sendMessage(String topic, String message);
    
    //Method used to add an event handler for receiving events on internal MQTT operations and changes
    public void addEventHandler(MQTTEventHandler eventHandler);
    
    //Method used to remove an event handler
    public void removeEventHandler(MQTTEventHandler eventHandler);
    
    //Method used to get the status of the current MQTT connection
    public CommunicatorStatus getStatus();
    
    //Method used to request from the communicator an event with the current status
    public void requestStatus();
    
    /**
     * Public view of the connection state; the service's several not-connected reasons are all
     * reported as DISCONNECTED.
     */
    public enum CommunicatorStatus
    {
        /**
         * Starting value of a communicator's status field, before any status event has been seen.
         */
        UNKNOWN,
        CONNECTED,
        CONNECTING,
        /**
         * Covers data disabled, user disconnect, waiting for internet and unknown reason alike, so
         * listeners cannot tell these apart from this value alone.
         */
        DISCONNECTED
    }
    
    /*
     * This interface defines all the events that the communicator can fire
     * when certain actions/state changes are happening
     */
    public interface MQTTEventHandler
    {
        /*
         * This event is fired anytime a new message is received by the communicator
         * on the specified topic
         */
        public void onMessageReceived(MQTTCommunicator communicator, String topic, String message);
        
        /*
         * This event is fired anytime a new communicator status is set
         */
        public void onStatusChanged(MQTTCommunicator communicator, CommunicatorStatus status, String message);
        
        /*
         * This event is fired anytime an exception is received within an operation
         */
        public void onException(MQTTCommunicator communicator, String message);
    }
}
