package com.sellarel.jlimomapprototype.utils;

import com.sellarel.jlimomapprototype.JLimoMapPrototype;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressUtils {

    /**
     * The folder Logger writes to, under the app files folder.
     */
    public static final String LOG_DIR = "log";

    private CompressUtils() {
    }

    /**
     * Packs log files into one zip in the log folder (getFilesDir()/log), next to the files.
     *
     * @param files     names of files in the log folder
     * @param zipName   name of the zip to create there
     * @param overwrite true replaces an existing zip of that name; false fails on one
     * @return the zip file
     */
    public static File zip(String[] files, String zipName, boolean overwrite) throws IOException {
        File dir = new File(JLimoMapPrototype.getContext().getFilesDir(), LOG_DIR);
        File zipFile = new File(dir, zipName);
        if (zipFile.exists()) {
            if (!overwrite) {
                throw new IOException("File already exists: " + zipFile.getPath());
            }
            zipFile.delete();
        }

        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            byte[] buf = new byte[8192];
            for (String name : files) {
                File f = new File(dir, name);
                InputStream in = new BufferedInputStream(new FileInputStream(f));
                try {
                    out.putNextEntry(new ZipEntry(f.getName()));
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    out.closeEntry();
                } finally {
                    in.close();
                }
            }
        } finally {
            out.close();
        }
        return zipFile;
    }
}
