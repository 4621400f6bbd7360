/*
 * Writes info-level lines to Logcat and, when Config.WRITE_LOG_TO_FILE is set, also appends them
 * to timestamped files in a "log" folder under the app's files directory. print is the entry
 * point; getFile lazily opens the current file and rolls to a new one once it is older than 15
 * minutes, with the shared static logFile guarded by the Logger class lock. A write failure closes
 * and clears the file so a later call reopens one, and turning file output off closes any open
 * file on the next print. Nothing happens at all when Config.ENABLE_LOGS is false.
 */
package com.sellarel.jlimomapprototype.utils;

import android.content.Context;
import android.util.Log;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.JLimoMapPrototype;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	private static final boolean ENABLE_LOGS = Config.ENABLE_LOGS;
	public static String TAG = Logger.class.getCanonicalName();

	/**
	 * SimpleDateFormat is not thread-safe, so both shared formatters are only used while holding
	 * the Logger class lock; file names have minute resolution.
	 */
	private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
	private static final SimpleDateFormat logTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	/**
	 * Pairs the open stream with its creation time so getFile can decide when to roll over.
	 */
	static class LogFile {
		final long createTimeMs;
		final FileOutputStream file;

		public LogFile(FileOutputStream file) {
			createTimeMs = System.currentTimeMillis();
			this.file = file;
		}

	}

	private static LogFile logFile;

	private Logger() {

	}

	/**
	 * Print common log string to log
	 * 
	 * @param tagText
	 *            - tag name message or null (if it null Logger.TAG will be used)
	 * @param text
	 *            - text message
	 */
	public static void print(final String tagText, final String text) {
		if (ENABLE_LOGS) {
			final StringBuilder tag = new StringBuilder(tagText == null ? TAG : tagText);

			Log.i(tag.toString(), text);

			if (Config.WRITE_LOG_TO_FILE) {

				// File lines carry only the last dot-separated segment of the tag, e.g.
				// "com.x.MapActivity" gives "MapActivity"; only a tag made entirely of dots splits
				// to an empty array and gets "NO_TAG".
				String[] signParts = tag.toString().split("\\.");
				String sign;
				if (signParts != null && signParts.length > 0) {
					sign = signParts[signParts.length - 1];
				} else {
					sign = "NO_TAG";
				}

				// write to file
				try {

					synchronized (Logger.class) {
						final LogFile logFile = getFile();
						if (logFile != null && logFile.file != null) {
							StringBuilder outputStr = new StringBuilder();
							// Produces lines such as "[14:05:09.312] MapActivity : text", encoded
							// as UTF-8 and flushed at once.
							outputStr.append("[").append(logTimeFormat.format(new Date())).append("] ").append(sign).append(" : ").append(text).append("\n");
							logFile.file.write(outputStr.toString().getBytes("UTF-8"));
							logFile.file.flush();
						}
					}

				} catch (final Exception e) {
					// Any failure, including one from getFile, closes and clears the current file
					// so the next print opens a fresh one.
					Log.i(TAG, "write to file exception " + e.getMessage());

					synchronized (Logger.class) {
						if (Logger.logFile != null && Logger.logFile.file != null) {
							try {
								Logger.logFile.file.close();
							} catch (final Exception closeEx) {
							}
						}
						Logger.logFile = null;
					}
				}
			} else {
				// With file output turned off, an open file is closed and dropped on the next
				// print.
				if (Logger.logFile != null && Logger.logFile.file != null) {

					try {
						synchronized (Logger.class) {
							Logger.logFile.file.close();
							Logger.logFile = null;

						}
					} catch (final Exception e) {

					}
				}
			}

		}
	}

	/**
	 * Print common log string to log with common TAG - Logger.TAG
	 * 
	 * @param text
	 *            - text message
	 */
	public static void print(final String text) {
		Logger.print(null, text);
	}

	private static LogFile getFile() throws Exception {

		final Context context = JLimoMapPrototype.getContext();

		// Without an application context no file can be opened, and print then writes to Logcat
		// only.
		if (context == null) {
			return null;
		}

		if (logFile == null) {
			synchronized (Logger.class) {
				if (logFile == null) {

					final File dir = new File(context.getFilesDir(), "log");
					if (!dir.exists()) {
						dir.mkdir();
					}

					logFile = new LogFile(new FileOutputStream(new File(context.getFilesDir(), "log/" + fileNameFormat.format(new Date()) + ".log")));

				}
			}
		} else {
			synchronized (Logger.class) {

				// create new file every 15 minutes or if current file not exist
				if (System.currentTimeMillis() - logFile.createTimeMs > 15 * 60 * 1000 || logFile.file == null) {
					if (logFile.file != null) {
						logFile.file.close();
					}

					logFile = new LogFile(new FileOutputStream(new File(context.getFilesDir(), "log/" + fileNameFormat.format(new Date()) + ".log")));
				}
			}
		}
		return logFile;
	}

}
