/*
 * Adapts the MQTTCommunicator calls onto MQTTService. Each call packs its arguments into a Bundle
 * under MQTTService keys and sends it with an action through startService, so the broker work
 * happens later inside the service. Results come back as broadcasts caught by the inner
 * ServiceActionReceiver, which turns them into onException, onMessageReceived and onStatusChanged
 * calls on the registered handlers and records the last status. connect must run before any event
 * can arrive, because it is what registers the receiver. disconnect only marks the request; the
 * receiver is unregistered once a later disconnected status broadcast arrives.
 */
package com.sellarel.limosystestmqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/*
 * This class implements the MQTT communicator functionality. It relies on the MQTTService
 * class implementation for the actual work.
 */
public class MQTTCommunicatorImpl  
    implements MQTTCommunicator
{   
    public static final String TAG = MQTTCommunicatorImpl.class.getCanonicalName();
    //Broadcast receivers for service 
    private ServiceActionReceiver serviceActionReceiver = new ServiceActionReceiver();
    /**
     * Guards registerReceivers so that repeated connect calls register the receiver only once;
     * unregisterReceivers sets it back to false.
     */
    private boolean receiverRegistered = false;
    /**
     * Set by disconnect and cleared by connect. While it is set, the next disconnected status
     * unregisters the receiver, so a reconnect requested before that status arrives keeps the
     * receiver alive.
     */
    private boolean disconnectPending = false;
    
    //Current status
    private CommunicatorStatus status = CommunicatorStatus.UNKNOWN;
    
    //Event handlers
    private List<MQTTEventHandler> handlers = new ArrayList<MQTTCommunicator.MQTTEventHandler>();
    
    //Context
    private final Context context;
    
    /**
     * The context is kept for the object's lifetime and used for every startService,
     * registerReceiver and unregisterReceiver call. The factory builds one instance from the first
     * context it is given.
     */
    public MQTTCommunicatorImpl(Context context)
    {
        this.context = context;
    }
    
    protected Context getContext()
    {
        return context;
    }
    
    /*
     * Method used to register to MQTT events
     */
    private void registerReceivers()
    {
        IntentFilter filter = new IntentFilter();
        
        //Messages
        filter.addAction(MQTTService.ON_MESSAGE_RECEIVED);
        
        //Status changes
        filter.addAction(MQTTService.ON_STATUS_CHANGED);
        
        //Exceptions
        filter.addAction(MQTTService.ON_EXCEPTION);
        
        // ON_NOTIFICATION is added to the filter, but onReceive has no branch for it, so such
        // broadcasts pass through every check and fire no event.
        filter.addAction(MQTTService.ON_NOTIFICATION);
        
        getContext().registerReceiver(serviceActionReceiver, filter);
        receiverRegistered = true;
        
    }
    
    /*
     * (non-Javadoc)
     * @see com.sellarel.limosystestmqtt.MQTTCommunicator#connect(java.lang.String, java.lang.String, int)
     */
    @Override
    public void connect(String clientId, String address, int port)
    {
        // Cleared first so that a disconnect queued earlier no longer unregisters the receiver
        // when its disconnected status arrives after this reconnect.
        disconnectPending = false;
        if (!receiverRegistered)
        {
            registerReceivers();
        }
        
        // For example, connect("c1", host, 1883) sends ACTION_CONNECT with host, 1883 and "c1"
        // under BROKER_ADDR_STR, BROKER_PORT_INT and CLIENT_ID inside the ACTION_ARGS bundle.
        Bundle args = new Bundle();
        args.putString(MQTTService.BROKER_ADDR_STR, address);
        args.putInt(MQTTService.BROKER_PORT_INT, port);
        args.putString(MQTTService.CLIENT_ID, clientId);
        
        startService(MQTTService.ACTION_CONNECT, args);
    }
    
    /*
     * (non-Javadoc)
     * @see com.sellarel.limosystestmqtt.MQTTCommunicator#disconnect()
     */
    @Override
    public void disconnect()
    {        
        // The request is only queued here; the receiver is unregistered once the service
        // reports the disconnection, after which broadcasts are no longer turned into events.
        startService(MQTTService.ACTION_DISCONNECT, null);
        disconnectPending = true;
    }
    
    private void unregisterReceivers()
    {
        // The flag is cleared before the call, so the next connect registers the receiver again
        // even if unregistering throws.
        receiverRegistered = false;
        try
        {
            // Android throws IllegalArgumentException when the receiver is not registered; it is
            // logged and ignored.
            getContext().unregisterReceiver(serviceActionReceiver);
        }
        catch(IllegalArgumentException e)
        {
            Log.e(MQTTCommunicatorImpl.class.getSimpleName(), e.getMessage());
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.sellarel.limosystestmqtt.MQTTCommunicator#subscribe(java.lang.String)
     */
    @Override
    public void subscribe(String topic)
    {
    	Log.i(TAG, "subscribe for " +  topic + " was called");
        Bundle args = new Bundle();
        args.putString(MQTTService.TOPIC_STR, topic);
        
        startService(MQTTService.ACTION_SUBSCRIBE, args);
        
    }
    
    /*
     * (non-Javadoc)
     * @see com.sellarel.limosystestmqtt.MQTTCommunicator#unsubscribe(java.lang.String)
     */
    @Override
    public void unsubscribe(String topic)
    {
        Bundle args = new Bundle();
        args.putString(MQTTService.TOPIC_STR, topic);
        
        startService(MQTTService.ACTION_UNSUBSCRIBE, args);
    }
    
    /*
     * (non-Javadoc)
     * @see com.sellarel.limosystestmqtt.MQTTCommunicator#addEventHandler(com.sellarel.limosystestmqtt.MQTTCommunicator.MQTTEventHandler)
     */
    @Override
    public void addEventHandler(MQTTEventHandler handler)
    {
        // Adding a handler that is already present does nothing, so each handler gets each event
        // at most once per fire. Membership follows the handler's equals.
        if (handlers.contains(handler) == false)
        {
            handlers.add(handler);
        } 
    }
    
    /*
     * (non-Javadoc)
     * @see com.sellarel.limosystestmqtt.MQTTCommunicator#removeEventHandler(com.sellarel.limosystestmqtt.MQTTCommunicator.MQTTEventHandler)
     */
    @Override
    public void removeEventHandler(MQTTEventHandler handler)
    {
        // Removing a handler that was never added leaves the list unchanged.
        handlers.remove(handler);
    }
    
    /*
     * (non-Javadoc)
     * @see com.sellarel.limosystestmqtt.MQTTCommunicator#sendMessage(java.lang.String, java.lang.String)
     */
    @Override
    public void sendMessage(String topic, String message)
    {
        Bundle args = new Bundle();
        args.putString(MQTTService.TOPIC_STR, topic);
        args.putString(MQTTService.MESSAGE_STR, message);
        
        startService(MQTTService.ACTION_SEND_MSG, args);
    }
    
    /*
     * (non-Javadoc)
     * @see com.sellarel.limosystestmqtt.MQTTCommunicator#requestStatus()
     */
    @Override
    public void requestStatus()
    {
        Bundle args = new Bundle();
        
        // Sends an empty bundle and returns at once; any reply arrives later as an
        // ON_STATUS_CHANGED broadcast, and only that broadcast updates status.
        startService(MQTTService.ACTION_REQUEST_STATUS, args);
    }
    
    /*
     * Fires an exception event
     */
    private void fireOnException(String message)
    {
        // Handlers run synchronously on the thread calling onReceive, in the order they were
        // added. A handler that adds or removes handlers during this loop makes the ArrayList
        // iterator throw ConcurrentModificationException.
        for(MQTTEventHandler eventHandler : handlers)
        {
            eventHandler.onException(this, message);
        }
    }
    
    /*
     * Fires an communicator event(any status change)
     */
    private void fireOnStatusChanged(CommunicatorStatus status, String message)
    {
        // The status is stored before the handlers run, so getStatus called inside a handler
        // already returns the new value.
        this.status = status;
        
        for(MQTTEventHandler eventHandler : handlers)
        {
            eventHandler.onStatusChanged(this, status, message);
        }
    }
    
    /*
     * Fires an message event(any message received)
     */
    private void fireOnMessageReceived(String topic, String message)
    {
        for(MQTTEventHandler eventHandler : handlers)
        {
            eventHandler.onMessageReceived(this, topic, message);
        }
    }
    
    /*
     * Method used to start the MQTT service with a specified action and arguments
     */
    private void startService(String action, android.os.Bundle args)
    {
        Intent intent = new Intent(getContext(), MQTTService.class);
        
        intent.setAction(action);
        
        // A null args, as passed by disconnect, adds no ACTION_ARGS extra at all, whereas an empty
        // Bundle still adds one.
        if (args != null)
        {
            intent.putExtra(MQTTService.ACTION_ARGS, args);
        }
        
        // startService returns at once, so none of the public methods can report success or
        // failure directly; outcomes come back only through the broadcasts handled below.
        getContext().startService(intent);
    }

    @Override
    public CommunicatorStatus getStatus()
    {
        // This is the last status taken from a broadcast. It stays UNKNOWN until the first status
        // change arrives and is not refreshed by requestStatus until that call's reply broadcast
        // arrives.
        return status;
    }

    /*
     * This receiver is used to get intents fired by the MQTT Service
     * and translates them into appropriate events.
     */
  class ServiceActionReceiver 
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // A broadcast that lacks the expected extras is dropped without firing anything,
            // rather than firing with null values.
            if (action.equals(MQTTService.ON_EXCEPTION))
            {
                Bundle extras = intent.getExtras();
                
                if (extras != null && extras.containsKey(MQTTService.MESSAGE_STR))
                {
                    fireOnException(extras.getString(MQTTService.MESSAGE_STR));
                }           
            }
            else if (action.equals(MQTTService.ON_MESSAGE_RECEIVED))
            {
                Bundle extras = intent.getExtras();
                
                if (extras != null && 
                    extras.containsKey(MQTTService.MESSAGE_STR) &&
                    extras.containsKey(MQTTService.TOPIC_STR))
                {
                    fireOnMessageReceived(extras.getString(MQTTService.TOPIC_STR), extras.getString(MQTTService.MESSAGE_STR));
                }           
            }
            else if (action.equals(MQTTService.ON_STATUS_CHANGED))
            {
                Bundle extras = intent.getExtras();
                
                if (extras.containsKey(MQTTService.STATUS_CODE))
                {                   
                    // The code arrives as a string and is mapped by parseCode. All four
                    // NOTCONNECTED variants collapse into DISCONNECTED, and any other result
                    // reaches the default branch and fires nothing.
                    switch(MQTTService.MQTTConnectionStatus.parseCode(extras.getString(MQTTService.STATUS_CODE)))
                    {
                        case CONNECTED:
                            // An absent message is passed to the handlers as "" rather than null.
                            fireOnStatusChanged(CommunicatorStatus.CONNECTED, extras.getString(MQTTService.MESSAGE_STR, ""));
                            break;
                        case CONNECTING:
                            fireOnStatusChanged(CommunicatorStatus.CONNECTING, extras.getString(MQTTService.MESSAGE_STR, ""));
                            break;
                        case NOTCONNECTED_DATADISABLED:
                        case NOTCONNECTED_UNKNOWNREASON:
                        case NOTCONNECTED_USERDISCONNECT:
                        case NOTCONNECTED_WAITINGFORINTERNET:
                            fireOnStatusChanged(CommunicatorStatus.DISCONNECTED, extras.getString(MQTTService.MESSAGE_STR, ""));
                            // Only a disconnect requested through this object stops listening. A
                            // disconnected status caused by lost connectivity leaves the receiver
                            // registered, so a later CONNECTED broadcast still reaches the
                            // handlers.
                            if (disconnectPending)
                            {
                                disconnectPending = false;
                                unregisterReceivers();
                            }
                            break;
                        default:
                            break;
                    }
                }           
            }
        }
    }
}
