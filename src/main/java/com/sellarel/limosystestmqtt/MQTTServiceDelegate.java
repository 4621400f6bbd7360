/*
 * Static helpers for driving MQTTService from other components. Some start or stop the service
 * with explicit intents; others send broker data and subscribe, unsubscribe and publish requests
 * as in-process LocalBroadcastManager broadcasts keyed by MQTTConstants actions and extras. Local
 * broadcasts reach only receivers registered with LocalBroadcastManager, and they never start the
 * service. Client id and broker settings are written to the SharedPreferences file named by
 * MQTTConstants.APP_ID, and subscriptions are mirrored into the TopicsDataSource database. The two
 * receiver classes fan incoming message and status broadcasts out to their registered handler
 * lists.
 */
package com.sellarel.limosystestmqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sellarel.database.TopicsDataSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MQTTServiceDelegate
{

    /**
     * Starts MQTTService
     * 
     * @param ctx - context used to start the service
     */
    public static void startService(Context ctx)
    {
        Intent svc = new Intent(ctx, MQTTService.class);
        ctx.startService(svc);
    }
    
    /**
     * Starts MQTTService
     *
     * @param ctx - context used to start the service
     */
    public static void startServiceWithExtras(Context ctx, Bundle data)
    {
    	// Unlike broadcastToServiceWithExtras, this delivers the bundle by starting the service,
    	// so it arrives even when the service is not yet running. The bundle is stored under the
    	// literal key BROKER_BUNDLE.
    	Intent svc = new Intent(ctx, MQTTService.class) .setAction(MQTTConstants.MQTT_SERVER_RESPONSE_INTENT) .putExtra("BROKER_BUNDLE", data);
    	ctx.startService(svc);
    }
    
  /**
   * Sends the broker data to MQTTService as a local broadcast
   *
   * @param ctx - context used to send the broadcast
   */
  public static void broadcastToServiceWithExtras(Context ctx, Bundle data)
  {
  	Intent svc = new Intent(ctx, MQTTService.class) .setAction(MQTTConstants.MQTT_SERVER_RESPONSE_INTENT) .putExtra("BROKER_BUNDLE", data);
  	// The broadcast is seen only by receivers registered with LocalBroadcastManager for
  	// MQTT_SERVER_RESPONSE_INTENT at send time; if none is registered, the data is not delivered.
  	LocalBroadcastManager.getInstance(ctx).sendBroadcast(svc);
  }

    /**
     * Stops MQTTService
     * 
     * @param ctx - context used to stop the service
     */
    public static void stopService(Context ctx)
    {
        Intent svc = new Intent(ctx, MQTTService.class);
        ctx.stopService(svc);
    }
    
    public static void prepareClientIDSharedPreferences(Context ctx)
    {
    	// Overwrites the static CLIENT_ID before saving it, so any later reader of
    	// MQTTConstants.CLIENT_ID in this process sees the device-derived value.
    	MQTTConstants.CLIENT_ID =  Settings.System.getString(ctx.getContentResolver(),
                 Settings.Secure.ANDROID_ID); 
    	
    	SharedPreferences MQTTprefs = ctx.getSharedPreferences(MQTTConstants.APP_ID, Context.MODE_PRIVATE);
  		SharedPreferences.Editor editor = MQTTprefs.edit();
  		editor.putString("client_id", MQTTConstants.CLIENT_ID); // value to store
  		// commit writes synchronously and blocks the calling thread until the preferences file is
  		// saved.
  		editor.commit();
  		Log.e("createClientIDSharedPreference()", MQTTConstants.CLIENT_ID);
    }
    
    public static void prepareBrokerSharedPreferences(Context ctx,
    		String broker,
    		int port,
    		String backup_broker,
    		int backup_port)
    {
    	SharedPreferences MQTTprefs = ctx.getSharedPreferences(MQTTConstants.APP_ID, Context.MODE_PRIVATE);
  		SharedPreferences.Editor editor = MQTTprefs.edit();
  		// These keys match the MQTTConstants field names, but the static fields themselves are not
  		// changed here.
  		editor.putString("MQTT_BROKER_NAME", broker); // value to store
  		editor.putString("MQTT_BROKER_BACKUP_NAME", backup_broker); // value to store
  		editor.putInt("MQTT_BROKER_PORT_NUMBER", port); // value to store
  		editor.putInt("MQTT_BROKER_BACKUP_PORT_NUMBER", backup_port); // value to store
  		editor.commit();
    }
    
    public static void subscribeToTopicBroadcast(Context ctx, String topic)
    {
    	// The topic is stored before the broadcast is sent, so it is persisted even if no receiver
    	// is listening. unsubscribeToTopicBroadcast follows the same order and deletes the topic
    	// first.
    	addTopicToDB(ctx, topic);
    	Intent actionIntent = new Intent(ctx, MQTTService.class);
        actionIntent.setAction(MQTTConstants.MQTT_SUBSCRIBE_TOPIC_INTENT);
        actionIntent.putExtra(MQTTConstants.MQTT_SUBSCRIBE_TOPIC_NAME, topic);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(actionIntent);
    }
    
    public static void unsubscribeToTopicBroadcast(Context ctx, String topic)
    {
    	removeTopicFromDB(ctx, topic);
    	Intent actionIntent = new Intent(ctx, MQTTService.class);
        actionIntent.setAction(MQTTConstants.MQTT_UNSUBSCRIBE_TOPIC_INTENT);
        actionIntent.putExtra(MQTTConstants.MQTT_UNSUBSCRIBE_TOPIC_NAME, topic);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(actionIntent);
    }
    
    public static void publishToTopicBroadcast(Context ctx, String topicName, byte[] payload)
    {
    	Intent actionIntent = new Intent(ctx, MQTTService.class);
    	actionIntent.setAction(MQTTConstants.MQTT_PUBLISH_MSG_INTENT);
    	actionIntent.putExtra(MQTTConstants.MQTT_PUBLISH_MSG_TOPIC, topicName);
    	// The payload is sent as raw bytes, unlike MQTTCommunicatorImpl.sendMessage, which passes
    	// a String.
    	actionIntent.putExtra(MQTTConstants.MQTT_PUBLISH_MSG, payload);
    	LocalBroadcastManager.getInstance(ctx).sendBroadcast(actionIntent);
    	
    }
    
    public static void addTopicToSet(String topic){
    	// TOPIC_SET is a process-wide static HashSet, so adding a topic twice keeps one entry.
    	// These set helpers never touch the database.
    	MQTTConstants.TOPIC_SET.add(topic);
    }
    
    public static void removeTopicFromSet(String topic){
    	MQTTConstants.TOPIC_SET.remove(topic);
    }
    
    public static HashSet<String> getTopicSet(){
    	// Returns the live set rather than a copy, so changes made by the caller affect every
    	// other user of MQTTConstants.TOPIC_SET.
    	return MQTTConstants.TOPIC_SET;
    }
    
    public static void addTopicToDB(Context ctx, String topicName){
    	// Each database helper opens and closes its own data source for every call, so no
    	// connection is kept between calls.
    	TopicsDataSource datasource = new TopicsDataSource(ctx);
    	datasource.open();
    	
    	datasource.insertTopic(topicName);
    	datasource.close();
    	
    }
    
    public static void removeTopicFromDB(Context ctx, String topicName){
    	TopicsDataSource datasource = new TopicsDataSource(ctx);
    	datasource.open();
    	
    	datasource.deleteTopic(topicName);
    	datasource.close();
    }
    
    public static List<String> getAllTopicsFromDB(Context ctx){
    	TopicsDataSource datasource = new TopicsDataSource(ctx);
    	datasource.open();
    	
    	// The list is read before close, so the caller gets its result after the data source is
    	// closed.
    	List<String> topics = datasource.getAllTopics();
    	
    	
    	datasource.close();
    	return topics;
    }
    /** 
     * MessageHandler interface
     *
     * Clients wanting to receive messages from MQTTService
     * should use MessageReceiver and implement this interface
     */
    public static interface MessageHandler
    {
        public void handleMessage(String topicName, String message);
    }


    /** 
     * StatusHandler interface
     *
     * Clients wanting to receive status updates from MQTTService
     * should use StatusReceiver and implement this interface
     */
    public static interface StatusHandler
    {
        public void handleStatus(MQTTService.MQTTConnectionStatus status, String msg);
    }


    /** 
     * MessageReceiver
     *
     * Acts as broadcast listener for MessageHandlers.
     */
    public static class MessageReceiver extends BroadcastReceiver
    {
        private List<MessageHandler> messageHandlers = new ArrayList<MessageHandler>();

        public void registerHandler(MessageHandler messageHandler)
        {
            // A handler that is already registered is not added again, so each handler receives
            // each broadcast at most once.
            if(!messageHandlers.contains(messageHandler)) {
                messageHandlers.add(messageHandler);
            }
        }

        public void unregisterHandler(MessageHandler messageHandler)
        {
            if(messageHandlers.contains(messageHandler)) {
                messageHandlers.remove(messageHandler);
            }
        }

        public void clearHandlers()
        {
            messageHandlers.clear();
        }

        public boolean hasHandlers()
        {
            return messageHandlers.size() > 0;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle notificationData = intent.getExtras();
            // Topic and body are read from the MQTT_MSG_RECEIVED_* extras; a missing extra is
            // passed on to the handlers as null.
            String newTopic = notificationData.getString(MQTTConstants.MQTT_MSG_RECEIVED_TOPIC);
            String newData = notificationData.getString(MQTTConstants.MQTT_MSG_RECEIVED_MSG);

            for(MessageHandler messageHandler : messageHandlers) {
                messageHandler.handleMessage(newTopic,newData);
            }
        }
    }

    
    /** 
     * StatusReceiver
     *
     * Acts as broadcast listener for StatusHandlers.
     */
    public static class StatusReceiver extends BroadcastReceiver
    {
        private List<StatusHandler> statusHandlers = new ArrayList<StatusHandler>();

        public void registerHandler(StatusHandler handler)
        {
            if(!statusHandlers.contains(handler)) {
                statusHandlers.add(handler);
            }
        }

        public void unregisterHandler(StatusHandler handler)
        {
            if(statusHandlers.contains(handler)) {
                statusHandlers.remove(handler);
            }
        }

        public void clearHandlers()
        {
            statusHandlers.clear();
        }

        public boolean hasHandlers()
        {
            return statusHandlers.size() > 0;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle notificationData = intent.getExtras();
            // The status arrives as an int ordinal used to index values(), so the sender and this
            // receiver must agree on the enum order. For example, 0 selects the first declared
            // constant, which is also the result when the key is missing, because getInt then
            // returns 0. A value outside the range throws ArrayIndexOutOfBoundsException.
            MQTTService.MQTTConnectionStatus statusCode = MQTTService.MQTTConnectionStatus.values()[notificationData.getInt(MQTTConstants.MQTT_STATUS_CODE)];
            String statusMsg = notificationData.getString(MQTTConstants.MQTT_STATUS_MSG);

            for(StatusHandler statusHandler : statusHandlers) {
                statusHandler.handleStatus(statusCode, statusMsg);
            }
        }
    }
}
