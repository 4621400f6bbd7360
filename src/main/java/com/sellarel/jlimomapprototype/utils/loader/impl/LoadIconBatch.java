/*
 * Downloads one icon over HTTP, saves it in the app's private files folder and then records it in
 * the database. process() builds the URL from the configured icon base path plus the icon's server
 * path, creates the icon folder and its comp_icons subfolder, and checks that the target file
 * stays inside the icon folder. It then copies the response into the file in 10 KB chunks. A
 * malformed URL or I/O failure is printed and not rethrown, and the finally block closes every
 * stream and disconnects in either case.
 */
package com.sellarel.jlimomapprototype.utils.loader.impl;

import android.content.Context;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.loader.Batch;
import com.sellarel.jlimomapprototype.utils.loader.BatchResult;
import com.sellarel.jlimomapprototype.utils.loader.BatchStatus;
import com.sellarel.ws.obj.Ws_Icon;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LoadIconBatch implements Batch{

	private LoadIconResult mResult;
	private final String TAG = LoadIconBatch.class.getCanonicalName();
	private Ws_Icon icon;
	private BatchStatus mStatus = BatchStatus.IDLE;
	private Context mContext; 

	
	public LoadIconBatch(Context context, Ws_Icon icon) {
		this.icon = icon;
		mContext = context;
	}

	protected Context getContext() {
		return mContext;
	}

	@Override
	public void process() {
		// Set under the same lock that getStatus() uses, so a reader on another thread sees
		// RUNNING once processing has started.
		synchronized (this) {
			mStatus = BatchStatus.RUNNING;
		}
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fileStream = null;
		BufferedOutputStream outStream = null;
		
		try {
			
			
			URL url = new URL(Config.getIconUrlPath() 
					+ "/" + icon.getServerPath());

			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.connect(); 
			is = conn.getInputStream();
						
			File dir = new File (mContext.getFilesDir(), Config.getStorageIconPath());

            // mkdir creates only the last path component, so the parent of the configured storage
            // folder must already exist.
            if (!dir.exists())
               dir.mkdir();
            
            File comp_icons_dir = new File (mContext.getFilesDir(), Config.getStorageIconPath() + "/comp_icons");

            if (!comp_icons_dir.exists())
            	comp_icons_dir.mkdir();
            
			File  outFile = new File(mContext.getFilesDir(), Config.getStorageIconPath() 
					+ "/" + icon.getServerPath());
			// Canonical paths resolve "..", so a server path like "../x" that lands outside the
			// icon folder is rejected. The stream is closed here before the exception is thrown;
			// the finally block below closes it as well.
			if (!isWithin(dir, outFile)) {
				is.close();
				throw new IOException("Icon path is outside of " + dir.getPath() + ": " + icon.getServerPath());
			}
			if (outFile.exists())
				outFile.delete();
						
        	
			fileStream = new FileOutputStream(outFile);
			outStream = new BufferedOutputStream(fileStream, 10240);
			byte[] data = new byte[10240];
			int bytesRead = 0, totalRead=0;
			// read until end of stream (-1)
			while ((bytesRead = is.read(data, 0, data.length)) >= 0) {
				outStream.write(data, 0, bytesRead);
				totalRead+=bytesRead;
			}
			
			// Integer division: 3000 bytes read are logged as 2.
			Logger.print(TAG, "for file " + icon.getName() + " " + totalRead/1024+" was read");
			
			outStream.close();
			fileStream.close();			
			is.close();
			
			// Reached only when the whole copy succeeded; any IOException above skips the database
			// update.
			DbProvider db = new DbProvider(mContext); 
	        db.updateIconInfo(icon);
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(outStream);
			closeQuietly(fileStream);
			closeQuietly(is);
			if (conn != null)
				conn.disconnect();
		}
		
	}


	/**
	 * Null streams are skipped and close failures are only printed, so one failing close does not
	 * stop the later ones in the finally block.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Appending the separator stops a sibling folder from matching: with base /files/icons, the
	 * path /files/icons2/a.png fails the prefix test while /files/icons/a.png passes.
	 */
	private static boolean isWithin(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}


	@Override
	public synchronized BatchStatus getStatus() {
		return mStatus;
	}


	@Override
	public synchronized BatchResult getResult() {
		return mResult;
	}

}
