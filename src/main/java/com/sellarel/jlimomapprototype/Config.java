/*
 * Keeps the app's settings in one static key-to-value map that init fills once from a JSON string,
 * storing a built-in default for each key the JSON lacks or that parsing never reached. The
 * getters read that map, and the server URL getters prefix each path with selectedUrl, which
 * starts as SERVER_URL. After init, startUrlMonitor can schedule two UrlChecker tasks that probe
 * the primary and backup server and move selectedUrl to the one that answers, preferring the
 * faster. Before init the getters fall back to "", 0 or false, and the URL getters start with
 * "null", since selectedUrl is still null.
 */
package com.sellarel.jlimomapprototype;

import com.sellarel.jlimomapprototype.activity.profile.ProfileActivityVersion;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.utils.jsonrpc.HttpClientFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {

	public static final String TAG = Config.class.getCanonicalName();

	public static boolean NEW_UI = true;

	private static final boolean _DEBUG = false;
	/**
	 * Each public string constant is a JSON key read by init; the underscore constant beside it is
	 * the default init stores when that key is missing.
	 */
	public static final String DEBUG = "DEBUG";
	
	public static final int TARGET_HTTP_PORT = 7771;
	public static final int TARGET_HTTPS_PORT = 7771;
	public static final int CONNECTION_TIMEOUT = 2000;
	public static final int SOCKET_TIMEOUT = 0;
	
	private static final String _SERVER_URL = "http://xxx.com:yyyy/JlimoWSJson";
	public static final String SERVER_URL = "SERVER_URL";
	private static final String _SERVER_URL_BACKUP = "http://xxx.com:yyyy/JlimoWSJson";
	public static final String SERVER_URL_BACKUP = "SERVER_URL_BACKUP";
	private static final String _SERVLET_ENTRY_POINT = "/jlimowsjson"; 
	public static final String SERVLET_ENTRY_POINT = "SERVLET_ENTRY_POINT";;
	private static final String _ERROR_SERVLET_ENTRY_POINT = "/error";
	public static final String ERROR_SERVLET_ENTRY_POINT = "ERROR_SERVLET_ENTRY_POINT";
	
	private static final String _ICON_URL_PATH = "/icons";
	public static final String  ICON_URL_PATH = "ICON_URL_PATH";
	private static final String _ABOUT_FILE = "/about.html";
	public static final String ABOUT_FILE = "ABOUT_FILE";
	private static final String _SUPPORT_FILE = "/support.html";
	public static final String SUPPORT_FILE = "SUPPORT_FILE";
	private static final String _TERMS_FILE = "/terms.html";
	public static final String TERMS_FILE = "TERMS_FILE";
	private static final String _GOOGLE_API_URL = "https://maps.googleapis.com";
	public static final String GOOGLE_API_URL = "GOOGLE_API_URL";
	private static final String _OSRM_URL = "http://routing.example:5000";
	public static final String OSRM_URL = "OSRM_URL";
	private static final String _GOOGLE_CALENDAR_URL = "https://www.googleapis.com/";
	public static final String GOOGLE_CALENDAR_URL = "GOOGLE_CALENDAR_URL";
	/**
	 * The MQTT broker the app connects to at start. No default: without these keys the address is
	 * "" and the port 0, which MQTTService refuses.
	 */
	public static final String MQTT_BROKER_HOST = "MQTT_BROKER_HOST";
	public static final String MQTT_BROKER_PORT = "MQTT_BROKER_PORT";
	
	private static final String _INIT_FILES_PATH = "init";
	public static final String INIT_FILES_PATH = "INIT_FILES_PATH";
	private static final String _STORAGE_ICON_PATH = "icons";
	public static final String STORAGE_ICON_PATH = "STORAGE_ICON_PATH";
	private static final String _ASSETS_ICON_PATH = "icons";
	public static final String ASSETS_ICON_PATH = "ASSETS_ICON_PATH";
	
	public static final String APP_VERSION = "1.00";
	
	public static final String AUTH_TOKEN = "AUTH_TOKEN";
	/**
	 * A null default is stored as is, so without an AUTH_TOKEN key getAuthToken returns null
	 * rather than the empty string an absent key gives.
	 */
	private static final String _AUTH_TOKEN = null;

	private static final int _ETA_DISTANCE = 200;
	public static final String ETA_DISTANCE = "ETA_DISTANCE";

	public static final String RESERVATION_MONITOR_INTERVAL = "RESERVATION_MONITOR_INTERVAL";
	private static final int _RESERVATION_MONITOR_INTERVAL = 5 * 1000;
	public static final String RESERVATION_MONITOR_INTERVAL_BACKGROUND = "RESERVATION_MONITOR_INTERVAL_BACKGROUND";
	private static final int _RESERVATION_MONITOR_INTERVAL_BACKGROUND = 5 * 1000;
	
	public static final String FARE_DESCRIPTION_TEXT = "FARE_DESCRIPTION_TEXT";
	private static final String _FARE_DESCRIPTION_TEXT = "This is estimated fare which doesn't include tolls, waiting time and miscellaneous charges";
	
	public static final String ANIMATE_CARS_ON_THE_MAP = "ANIMATE_CARS_ON_THE_MAP";
	private static final boolean _ANIMATE_CARS_ON_THE_MAP = true;

	public static final String PROFILE_ACTIVITY_VERSION = "PROFILE_ACTIVITY_VERSION";
	/**
	 * Stored by init as its name() string; getProfileActivityVersion parses it back into the enum.
	 */
	private static final ProfileActivityVersion _PROFILE_ACTIVITY_VERSION = ProfileActivityVersion.V2;
	
	public static boolean ENABLE_LOGS = false;

	/**
	 * volatile, so a change made on one thread is seen by other threads without a lock.
	 */
	public static volatile boolean WRITE_LOG_TO_FILE = false;

    /**
     * Set once inside init's lock after paramMap is filled and never reset, so init's body runs at
     * most once.
     */
    private static boolean isInitialized = false;
	/**
	 * Set by the first startUrlMonitor call that gets past the init check, whether or not it
	 * scheduled checkers, so later calls return at once.
	 */
	private static boolean urlMonitorStarted = false;
	/**
	 * Written only inside init's synchronized block; every getter reads it afterwards.
	 */
	private static final Map<String, ConfigValue> paramMap = new HashMap<String, Config.ConfigValue>();

	/**
	 * 60 * 60 * 100 * 1000 = 360,000,000; stored as the check time of a URL that just failed, so
	 * any successfully measured probe time is smaller.
	 */
	private static long BAD_URL_CHECK_TIME = 60 * 60 * 100 * 1000;
	/**
	 * Last measured probe time in ms of the URL in selectedUrl; a checker for the other URL takes
	 * over only with a smaller time. Read and written under the Config.class lock.
	 */
	private static long urlCheckTime = BAD_URL_CHECK_TIME;
	/**
	 * Two threads, one for each UrlChecker that startUrlMonitor schedules.
	 */
	private static ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
	/**
	 * Set by init to SERVER_URL, then changed only by UrlChecker inside the Config.class lock, the
	 * same lock the static synchronized getServerUrl takes.
	 */
	private static String selectedUrl;

	private Config() {
	}

	/**
	 * Throws IllegalStateException if init has not run. Monitoring needs two distinct non-empty
	 * URLs: if either is empty or both are equal, no task is scheduled and selectedUrl stays
	 * SERVER_URL for good.
	 */
	public static void startUrlMonitor() {
		if (!urlMonitorStarted) {
			synchronized (Config.class) {
				if (!urlMonitorStarted) {
					if (!isInitialized) {
						throw new IllegalStateException("Can not start url monitor - initialize config first");
					}
					String url = getConfigString(SERVER_URL);
					String urlBackup = getConfigString(SERVER_URL_BACKUP);
					boolean start = true;
					if (url == null || url.isEmpty() || urlBackup == null || urlBackup.isEmpty() || url.equals(urlBackup)) {
						start = false;
						urlMonitorStarted = true;
					}
					if (start) {
						// Each checker gets its own URL and the other one as competitor, starts at
						// once and reruns 15 s after each run ends; with coefficient 4 a checker
						// probes every run while the reservation screen is started and every
						// fourth run (about once a minute) otherwise.
						executor.scheduleWithFixedDelay(new UrlChecker(getConfigString(SERVER_URL), getConfigString(SERVER_URL_BACKUP), 4), 0, 15, TimeUnit.SECONDS);
						executor.scheduleWithFixedDelay(new UrlChecker(getConfigString(SERVER_URL_BACKUP), getConfigString(SERVER_URL), 4), 0, 15, TimeUnit.SECONDS);
						urlMonitorStarted = true;
					}
				}
			}
		}
	}
    
    /**
     * A null string skips parsing and stores only defaults. The flag is checked again inside the
     * lock so two threads racing here parse once.
     */
    public static void init(String str)
    {
        if(!isInitialized)
        {
            synchronized (Config.class) {
                if(!isInitialized)
                {
                    if (str != null)
                    {
                        try
                        {
                            // A JSONException ends parsing at the key that fails: keys read before
                            // it keep their JSON values and all later ones get defaults. For
                            // example, ETA_DISTANCE given as "abc" makes getInt throw, so
                            // ETA_DISTANCE and every key after it fall back, while DEBUG and
                            // SERVER_URL keep theirs; text that is not JSON at all gives defaults
                            // everywhere.
                            JSONObject json = new JSONObject(str);
                            if (json.has(DEBUG)) {
                                paramMap.put(DEBUG, new ConfigValue(json.getBoolean(DEBUG)));
                            }
                            if (json.has(SERVER_URL)) {
                                paramMap.put(SERVER_URL, new ConfigValue(json.getString(SERVER_URL)));
                            }
                            if (json.has(SERVLET_ENTRY_POINT)) {
                                paramMap.put(SERVLET_ENTRY_POINT, new ConfigValue(json.getString(SERVLET_ENTRY_POINT)));
                            }
                            if (json.has(SERVER_URL_BACKUP)) {
                                paramMap.put(SERVER_URL_BACKUP, new ConfigValue(json.getString(SERVER_URL_BACKUP)));
                            }
                            if (json.has(ERROR_SERVLET_ENTRY_POINT)) {
                                paramMap.put(ERROR_SERVLET_ENTRY_POINT, new ConfigValue(json.getString(ERROR_SERVLET_ENTRY_POINT)));
                            }
                            if (json.has(ICON_URL_PATH)) {
                                paramMap.put(ICON_URL_PATH, new ConfigValue(json.getString(ICON_URL_PATH)));
                            }
                            if (json.has(ABOUT_FILE)) {
                                paramMap.put(ABOUT_FILE, new ConfigValue(json.getString(ABOUT_FILE)));
                            }
                            if (json.has(SUPPORT_FILE)) {
                                paramMap.put(SUPPORT_FILE, new ConfigValue(json.getString(SUPPORT_FILE)));
                            }
                            if (json.has(ASSETS_ICON_PATH)) {
                                paramMap.put(ASSETS_ICON_PATH, new ConfigValue(json.getString(ASSETS_ICON_PATH)));
                            }
                            if (json.has(STORAGE_ICON_PATH)) {
                                paramMap.put(STORAGE_ICON_PATH, new ConfigValue(json.getString(STORAGE_ICON_PATH)));
                            }
                            if (json.has(INIT_FILES_PATH)) {
                                paramMap.put(INIT_FILES_PATH, new ConfigValue(json.getString(INIT_FILES_PATH)));
                            }
                            if (json.has(ETA_DISTANCE)) {
                                paramMap.put(ETA_DISTANCE, new ConfigValue(json.getInt(ETA_DISTANCE)));
                            }
                            if (json.has(RESERVATION_MONITOR_INTERVAL)) {
                                paramMap.put(RESERVATION_MONITOR_INTERVAL, new ConfigValue(json.getInt(RESERVATION_MONITOR_INTERVAL)));
                            }
                            if (json.has(RESERVATION_MONITOR_INTERVAL_BACKGROUND)) {
                                paramMap.put(RESERVATION_MONITOR_INTERVAL_BACKGROUND, new ConfigValue(json.getInt(RESERVATION_MONITOR_INTERVAL_BACKGROUND)));
                            }
                            if (json.has(TERMS_FILE)) {
                                paramMap.put(TERMS_FILE, new ConfigValue(json.getString(TERMS_FILE)));
                            }
                            if (json.has(GOOGLE_API_URL)) {
                                paramMap.put(GOOGLE_API_URL, new ConfigValue(json.getString(GOOGLE_API_URL)));
                            }
                            if (json.has(OSRM_URL)) {
                                paramMap.put(OSRM_URL, new ConfigValue(json.getString(OSRM_URL)));
                            }
                            if (json.has(GOOGLE_CALENDAR_URL)) {
                                paramMap.put(GOOGLE_CALENDAR_URL, new ConfigValue(json.getString(GOOGLE_CALENDAR_URL)));
                            }
                            if (json.has(MQTT_BROKER_HOST)) {
                                paramMap.put(MQTT_BROKER_HOST, new ConfigValue(json.getString(MQTT_BROKER_HOST)));
                            }
                            if (json.has(MQTT_BROKER_PORT)) {
                                paramMap.put(MQTT_BROKER_PORT, new ConfigValue(json.getInt(MQTT_BROKER_PORT)));
                            }
                            if (json.has(AUTH_TOKEN)) {
                                paramMap.put(AUTH_TOKEN, new ConfigValue(json.getString(AUTH_TOKEN)));
                            }
                            if (json.has(ANIMATE_CARS_ON_THE_MAP)) {
                                paramMap.put(ANIMATE_CARS_ON_THE_MAP, new ConfigValue(json.getBoolean(ANIMATE_CARS_ON_THE_MAP)));
                            }
                            if (json.has(FARE_DESCRIPTION_TEXT)) {
                                paramMap.put(FARE_DESCRIPTION_TEXT, new ConfigValue(json.getString(FARE_DESCRIPTION_TEXT)));
                            }
                            if (json.has(PROFILE_ACTIVITY_VERSION)) {
                                paramMap.put(PROFILE_ACTIVITY_VERSION, new ConfigValue(json.getString(PROFILE_ACTIVITY_VERSION)));
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // The MQTT broker keys get no default here, so when the JSON lacks them they
                    // stay out of the map.
                    if (!paramMap.containsKey(DEBUG)) {
                        paramMap.put(DEBUG, new ConfigValue(_DEBUG));
                    }
                    if (!paramMap.containsKey(SERVER_URL)) {
                        paramMap.put(SERVER_URL, new ConfigValue(_SERVER_URL));
                    }

                    if (!paramMap.containsKey(SERVER_URL_BACKUP)) {
                        paramMap.put(SERVER_URL_BACKUP, new ConfigValue(_SERVER_URL_BACKUP));
                    }
                    if (!paramMap.containsKey(SERVLET_ENTRY_POINT)) {
                        paramMap.put(SERVLET_ENTRY_POINT, new ConfigValue(_SERVLET_ENTRY_POINT));
                    }
                    if (!paramMap.containsKey(ERROR_SERVLET_ENTRY_POINT)) {
                        paramMap.put(ERROR_SERVLET_ENTRY_POINT, new ConfigValue(_ERROR_SERVLET_ENTRY_POINT));
                    }

                    if (!paramMap.containsKey(ICON_URL_PATH)) {
                        paramMap.put(ICON_URL_PATH, new ConfigValue(_ICON_URL_PATH));
                    }
                    if (!paramMap.containsKey(ABOUT_FILE)) {
                        paramMap.put(ABOUT_FILE, new ConfigValue(_ABOUT_FILE));
                    }
                    if (!paramMap.containsKey(SUPPORT_FILE)) {
                        paramMap.put(SUPPORT_FILE, new ConfigValue(_SUPPORT_FILE));
                    }
                    if (!paramMap.containsKey(ASSETS_ICON_PATH)) {
                        paramMap.put(ASSETS_ICON_PATH, new ConfigValue(_ASSETS_ICON_PATH));
                    }
                    if (!paramMap.containsKey(STORAGE_ICON_PATH)) {
                        paramMap.put(STORAGE_ICON_PATH, new ConfigValue(_STORAGE_ICON_PATH));
                    }
                    if (!paramMap.containsKey(INIT_FILES_PATH)) {
                        paramMap.put(INIT_FILES_PATH, new ConfigValue(_INIT_FILES_PATH));
                    }
                    if (!paramMap.containsKey(ETA_DISTANCE)) {
                        paramMap.put(ETA_DISTANCE, new ConfigValue(_ETA_DISTANCE));
                    }
                    if (!paramMap.containsKey(RESERVATION_MONITOR_INTERVAL)) {
                        paramMap.put(RESERVATION_MONITOR_INTERVAL, new ConfigValue(_RESERVATION_MONITOR_INTERVAL));
                    }
                    if (!paramMap.containsKey(RESERVATION_MONITOR_INTERVAL_BACKGROUND)) {
                        paramMap.put(RESERVATION_MONITOR_INTERVAL_BACKGROUND, new ConfigValue(_RESERVATION_MONITOR_INTERVAL_BACKGROUND));
                    }
                    if (!paramMap.containsKey(TERMS_FILE)) {
                        paramMap.put(TERMS_FILE, new ConfigValue(_TERMS_FILE));
                    }
                    if (!paramMap.containsKey(GOOGLE_API_URL)) {
                        paramMap.put(GOOGLE_API_URL, new ConfigValue(_GOOGLE_API_URL));
                    }
                    if (!paramMap.containsKey(OSRM_URL)) {
                        paramMap.put(OSRM_URL, new ConfigValue(_OSRM_URL));
                    }
                    if (!paramMap.containsKey(GOOGLE_CALENDAR_URL)) {
                        paramMap.put(GOOGLE_CALENDAR_URL, new ConfigValue(_GOOGLE_CALENDAR_URL));
                    }
                    if (!paramMap.containsKey(AUTH_TOKEN)) {
                        paramMap.put(AUTH_TOKEN, new ConfigValue(_AUTH_TOKEN));
                    }
                    if (!paramMap.containsKey(ANIMATE_CARS_ON_THE_MAP)) {
                        paramMap.put(ANIMATE_CARS_ON_THE_MAP, new ConfigValue(_ANIMATE_CARS_ON_THE_MAP));
                    }
                    if (!paramMap.containsKey(FARE_DESCRIPTION_TEXT)) {
                        paramMap.put(FARE_DESCRIPTION_TEXT, new ConfigValue(_FARE_DESCRIPTION_TEXT));
                    }
                    if (!paramMap.containsKey(PROFILE_ACTIVITY_VERSION)) {
                        paramMap.put(PROFILE_ACTIVITY_VERSION, new ConfigValue(_PROFILE_ACTIVITY_VERSION.name()));
                    }
					// isInitialized is set even when parsing failed, so a later init with better
					// JSON is ignored; selectedUrl is read only after SERVER_URL is sure to be in
					// the map.
					isInitialized = true;
					selectedUrl = getConfigString(SERVER_URL);
				}
            }
        }
    }

	/**
	 * The three readers give "", 0 or false for a key not in the map; a key present with a value
	 * of another type comes back through ConfigValue's conversions.
	 */
	private static String getConfigString(String paramName) {
		ConfigValue value = paramMap.get(paramName);
		return value == null ? "" : value.getStrValue();
	}

	private static int getConfigInteger(String paramName) {
		ConfigValue value = paramMap.get(paramName);
		return value == null ? 0 : value.getIntValue();
	}

	private static boolean getConfigBoolean(String paramName) {
		ConfigValue value = paramMap.get(paramName);
		return value == null ? false : value.getBoolValue();
	}

	/**
	 * Returns null before init, which string concatenation in the URL getters turns into "null".
	 */
	private synchronized static String getServerUrl() {
		return selectedUrl;
	}

	/**
	 * Plain concatenation with no separator, so each path value must start with "/" as the
	 * defaults do; the base follows whichever server the checkers last selected.
	 */
	public static String getServletUrl() {
		return getServerUrl() + getConfigString(SERVLET_ENTRY_POINT);
	}

	public static String getErrorServletUrl() {
		return getServerUrl() + getConfigString(ERROR_SERVLET_ENTRY_POINT);
	}
	
	public static String getAboutFileUrl(){
		return getServerUrl() + getConfigString(ABOUT_FILE);
	}
	
	public static String getSupportFileUrl() {
		return getServerUrl() + getConfigString(SUPPORT_FILE);
	}

	public static String getTermsFileUrl() {
		return getServerUrl() + getConfigString(TERMS_FILE);
	}
	
	public static String getIconUrlPath() {
		return getServerUrl() + getConfigString(ICON_URL_PATH);
	}

	/**
	 * The three local paths are returned as configured, without the server prefix.
	 */
	public static String getInitFilesPath() {
		return getConfigString(INIT_FILES_PATH);
	}

	public static String getStorageIconPath() {
		return getConfigString(STORAGE_ICON_PATH);
	}

	public static String getAssetsIconPath() {
		return getConfigString(ASSETS_ICON_PATH);
	}
	
	public static String getGoogleApiUrl() {
		return getConfigString(GOOGLE_API_URL);
	}

	public static String getOsrmUrl() {
		return getConfigString(OSRM_URL);
	}

	/**
	 * Root of the Google Calendar API (the client adds "calendar/v3/"); ends with "/".
	 */
	public static String getGoogleCalendarUrl() {
		return getConfigString(GOOGLE_CALENDAR_URL);
	}

	public static String getMqttBrokerHost() {
		return getConfigString(MQTT_BROKER_HOST);
	}

	/**
	 * Returns 0 when the key is absent, because it has no default.
	 */
	public static int getMqttBrokerPort() {
		return getConfigInteger(MQTT_BROKER_PORT);
	}

	public static String getAuthToken(){
		return getConfigString(AUTH_TOKEN);
	}
	
	/**
	 * An unparsable stored name prints the stack trace and returns V2, the same version the
	 * default stores.
	 */
	public static ProfileActivityVersion getProfileActivityVersion() {
		String str = getConfigString(PROFILE_ACTIVITY_VERSION);
		ProfileActivityVersion ver = ProfileActivityVersion.V2;
		try {
			ver = ProfileActivityVersion.parse(str);
		}
		catch(IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		return ver;
	}
	
	/**
	 * Both intervals default to 5000 and are returned exactly as stored; a string value for the
	 * key would read as 0.
	 */
	public static int getReservationMonitorInterval()
	{
		return getConfigInteger(RESERVATION_MONITOR_INTERVAL);
	}

	public static int getReservationMonitorIntervalBackground()
	{
		return getConfigInteger(RESERVATION_MONITOR_INTERVAL_BACKGROUND);
	}
	
	public static String getFareDescriptionText()
	{
		return getConfigString(FARE_DESCRIPTION_TEXT);
	}

	/**
	 * True by default; a JSON boolean sets it directly.
	 */
	public static boolean isAnimateCarsOnTheMap()
	{
		return getConfigBoolean(ANIMATE_CARS_ON_THE_MAP);
	}

	public static boolean isDebug() { return getConfigBoolean(DEBUG); }

	/**
	 * Probes one server URL with a timed POST and updates the shared selectedUrl and urlCheckTime
	 * under the Config.class lock. Two instances run in opposite roles, each treating the other's
	 * URL as its competitor.
	 */
	static class UrlChecker implements Runnable {

		private final String url;
		private final String competitorUrl;
		private final int backgroundCoeff;
		/**
		 * Run counter cycling 0 to backgroundCoeff - 1; the executor never runs one scheduled task
		 * concurrently with itself, so this field needs no lock.
		 */
		private int currentCoeff = 0;
		private final HttpClient httpClient;

		public UrlChecker(String url, String competitorUrl, int backgroundCoeff) {
			this.url = url;
			this.competitorUrl = competitorUrl;
			this.backgroundCoeff = backgroundCoeff;
			// Built once per checker with the DEBUG setting read at construction, which is after
			// init because startUrlMonitor requires it.
			this.httpClient = HttpClientFactory.getNewHttpClient(5000, 0, 0, 0, Config.isDebug());
		}

		@Override
		public void run() {
			// The finally advances the counter even when a probe throws; an exception other than
			// IOException still escapes run, and ScheduledExecutorService then cancels this task's
			// later runs.
			try {
				// While the reservation screen is not started, only every backgroundCoeff-th run does a check
				if (ReservationActivity2.isStarted || ReservationActivity2.isStarted || currentCoeff == 0) {
					// A POST with no body; only the status code and round-trip time are used.
					HttpPost httpPost = new HttpPost(url);
					try {
						long startTime = System.currentTimeMillis();
						HttpResponse response = httpClient.execute(httpPost);
						// Elapsed wall-clock ms for the whole request, including connection setup.
						long time = System.currentTimeMillis() - startTime;
						// Releases the connection, or the client's next probe finds it still allocated.
						if (response.getEntity() != null) {
							response.getEntity().consumeContent();
						}
						// On 200, a selected URL just refreshes its time, while the other URL
						// takes over only if faster. For example, primary selected at 300 ms and
						// backup measuring 120 ms moves selectedUrl to backup with time 120; a
						// later primary probe of 200 ms then changes nothing.
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							synchronized (Config.class) {
								if (selectedUrl.equals(url)) {
									urlCheckTime = time;
								} else {
									if (urlCheckTime > time) {
										selectedUrl = url;
										urlCheckTime = time;
									}
								}
							}
						} else {
							// A non-200 answer from the selected URL hands over to the competitor
							// without probing it; the sentinel time then lets the next successful
							// probe of either URL set the time, or reclaim the selection if it
							// comes from this URL.
							synchronized (Config.class) {
								if (selectedUrl.equals(url)) {
									selectedUrl = competitorUrl;
									urlCheckTime = BAD_URL_CHECK_TIME;
								}
							}
						}
					} catch (IOException e) {
						// A network failure from the selected URL is treated like a non-200
						// answer; failures of the other URL change nothing.
						synchronized (Config.class) {
							if (selectedUrl.equals(url)) {
								selectedUrl = competitorUrl;
								urlCheckTime = BAD_URL_CHECK_TIME;
							}
						}
					}
				}
			} finally {
				// The prefix increment runs before the modulo, so with 4 the counter goes 0, 1, 2,
				// 3, 0.
				currentCoeff = ++currentCoeff % backgroundCoeff;
			}
		}
	}

    /**
     * Holds one setting in int, string and boolean form at once, so a getter of any type works on
     * any key.
     */
    static class ConfigValue {
        private final int intValue;
		private final String strValue;
		private final boolean boolValue;

		/**
		 * For example, 5000 gives "5000" and true, and 0 gives "0" and false.
		 */
		ConfigValue(int value) {
			intValue = value;
			strValue = String.valueOf(value);
			boolValue = intValue != 0;
		}

		/**
		 * The int form is always 0 (the text is not parsed), and the boolean form is true for any
		 * non-empty text, so the string "false" reads as true.
		 */
		ConfigValue(String value) {
			intValue = 0;
			strValue = value;
			boolValue = strValue != null && !"".equals(strValue);
		}

		/**
		 * true gives 1 and "true"; false gives 0 and "false".
		 */
		ConfigValue(boolean value) {
			intValue = value ? 1 : 0;
			strValue = String.valueOf(value);
			boolValue = value;
		}

		public int getIntValue()
		{
			return intValue;
		}

        public String getStrValue()
        {
            return strValue;
        }

		public boolean getBoolValue() {
			return boolValue;
		}
    }
}
