package com.sellarel.jlimomapprototype.utils;

import android.content.Context;

import java.io.IOException;

public class FileUtils {

    public static final String TAG = FileUtils.class.getCanonicalName();

    private FileUtils() {
    }

    /**
     * Reads a file from the app's assets, e.g. "init/icons.json".
     *
     * @return the text (UTF-8), or null when the asset can't be read
     */
    public static String readWholeFile(Context context, String assetPath) {
        try {
            return IOUtils.toString(context.getAssets().open(assetPath));
        } catch (IOException e) {
            Logger.print(TAG, "Can't read asset " + assetPath + ": " + e.getMessage());
            return null;
        }
    }
}
