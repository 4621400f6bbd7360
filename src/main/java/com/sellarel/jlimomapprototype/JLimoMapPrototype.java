/*
 * Sets up process-wide services when the app process starts. onCreate stores the application as a
 * static context, loads the JSON text of a raw resource into Config and starts its URL monitor,
 * records the version name, and initializes the Facebook SDK. It then configures ACRA to POST
 * silent JSON crash reports to the configured error URL. Finally it creates and connects the MQTT
 * communicator and starts the reservation monitor service. Once a connection is made, the MQTT
 * handler subscribes to a topic named after the device's client id.
 */
package com.sellarel.jlimomapprototype;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.service.ReservationMonitorService;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.IOUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.limosystestmqtt.MQTTCommunicator;
import com.sellarel.limosystestmqtt.MQTTCommunicatorFactory;

import java.io.IOException;
import java.io.InputStream;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ACRAConfigurationException;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes()
public class JLimoMapPrototype extends Application
{
	public static final String TAG = JLimoMapPrototype.class.getCanonicalName();
	
	/**
	 * Null until onCreate runs. After that it holds the application itself, which getContext hands
	 * to code that has no Activity, such as the MQTT handler.
	 */
	private static Context mContext;
	
	/**
	 * Created lazily by getMqttCommunicator; onCreate calls it once, so it is non-null after
	 * startup.
	 */
	private MQTTCommunicator mqttCommunicator = null;
	
	
	public static Context getContext()
	{
		return mContext;
	}
	@Override
	public void onCreate()
	{
		Logger.print(TAG, "onCreate was called");
		super.onCreate();
		// Assigned before the later startup steps so that any of them, and the MQTT callbacks, can
		// rely on getContext().
		mContext = this;
		
		
		// getConfig returns null when the raw resource can't be read, so Config.init can receive
		// null here.
		Config.init(getConfig());
		Config.startUrlMonitor();
		
		try
		{
			// Flag 0 asks for no extra package details; only versionName is used, and it falls
			// back to "unknown" if the package lookup fails.
			AppState.setVersionName(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e)
		{
			AppState.setVersionName("unknown");
			e.printStackTrace();
		}
		

		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);


	    // Every setting must be applied before ACRA.init below, which reads this configuration.
	    ACRAConfiguration config = ACRA.getConfig();
	    config.setFormUri(Config.getErrorServletUrl());
	    config.setReportType(HttpSender.Type.JSON);
	    config.setHttpMethod(HttpSender.Method.POST);
	    config.setCustomReportContent(new ReportField[]{ReportField.APP_VERSION_CODE,
	    												ReportField.APP_VERSION_NAME, 
	    												ReportField.ANDROID_VERSION, 
	    												ReportField.PACKAGE_NAME, 
	    												ReportField.REPORT_ID,
	    												ReportField.BUILD,
	    												ReportField.STACK_TRACE});
	    // False keeps certificate validation on for report uploads.
	    config.setDisableSSLCertValidation(false);
	    
	    try
		{
			// SILENT sends reports without asking the user; if setMode throws, the error is only
			// printed and startup continues.
			config.setMode(ReportingInteractionMode.SILENT);
		}catch (ACRAConfigurationException e)
		{
			e.printStackTrace();
		}
		

	    ACRA.init(this, config);

	    // This creates the communicator early so its handler is registered and it connects at
	    // startup. The return value isn't needed here.
	    getMqttCommunicator();
	    startReservationMonitor();
	    
	    // Set last, so any log output written during the steps above uses the flag's earlier
	    // value.
	    Config.WRITE_LOG_TO_FILE = DeviceUtils.isWriteLogToFile(this);
	    
	}

	private void startReservationMonitor()
	{
		Intent intent = new Intent(this, ReservationMonitorService.class);
		startService(intent);
	}

	private String getConfig()
	{
		InputStream is = getResources().openRawResource(R.raw.config);
		String configJson = null;
		try
		{
			configJson = IOUtils.toString(is);
		} catch (IOException e)
		{
			e.printStackTrace();
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return configJson;
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// attachBaseContext runs before onCreate, so MultiDex is installed before any class from a
		// secondary dex file is needed.
		MultiDex.install(this);
	}
	
	/**
	 * Created on first call. The event handler is attached once, when the instance is created, and
	 * it connects then, with the device's MQTT client id, to the broker Config names.
	 */
	public MQTTCommunicator getMqttCommunicator()
	{
		if (mqttCommunicator == null)
		{
			mqttCommunicator = MQTTCommunicatorFactory.getCommunicator(this);
			mqttCommunicator.addEventHandler(mqttEventHandler);
			mqttCommunicator.connect(DeviceUtils.getMqttClientId(this), Config.getMqttBrokerHost(), Config.getMqttBrokerPort());
		}
		return mqttCommunicator;
	}
	
	
	/**
	 * Initialized during construction, so it is already non-null when onCreate's call to
	 * getMqttCommunicator attaches it.
	 */
	private final MQTTCommunicator.MQTTEventHandler mqttEventHandler = new MQTTCommunicator.MQTTEventHandler()
	{
		
		@Override
		public void onStatusChanged(MQTTCommunicator instance, MQTTCommunicator.CommunicatorStatus status, String message)
		{
			Logger.print(TAG, "onStatusChanged, status = " + status +", message = " + (message == null ? "" : message));
			// Subscribes on every CONNECTED status, so each reconnect subscribes again to the
			// device's own client-id topic.
			if (status == MQTTCommunicator.CommunicatorStatus.CONNECTED)
			{
				instance.subscribe(DeviceUtils.getMqttClientId(getContext()));
			}
		}
		
		@Override
		public void onMessageReceived(MQTTCommunicator instance, String topic, String message)
		{
			// Incoming messages are only logged.
			Logger.print(TAG, "onMessageReceived topic = " + topic +", message = " + message);
			
		}
		
		@Override
		public void onException(MQTTCommunicator instance, String message)
		{
			Logger.print(TAG, "onException message = " + (message == null ? "null" : message));
			
		}
	};

}
