package com.sellarel.limosystestmqtt;

import android.content.Context;

/*
 * This class is used for getting access to a communicator instance
 * used for connecting/subscribing/sending messages to/receiving messages from an MQTT broker
 */
public class MQTTCommunicatorFactory 
{
	// Singleton instance
	private static MQTTCommunicator instance = null;
		
	//Private constructor
	private MQTTCommunicatorFactory()
	{
		
	}
	
	/*
     * Method used by a component wanting to receive a handle to an MQTT communicator
     */
    public static MQTTCommunicator getCommunicator(Context context)
    {	
        // Only the first caller's context is kept; later calls return the same instance and ignore
        // their context argument.
        if (instance == null)
        {
        	instance = new MQTTCommunicatorImpl(context); 
        }
        
        return instance;
    }
}
