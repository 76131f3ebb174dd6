package com.solnolia.udpmodule;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 录像文件路径
 */
public class FileUtil {
    /**
     * The path of a new, time-stamped .mp4 file in the app's own storage.
     *
     * @param external the app's external movies folder, else its internal files folder
     * @param mkdirs   create that folder when it is missing
     */
    public static String getVideoFileName(boolean external, boolean mkdirs, Context context) {
        File dir = external ? context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) : null;
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_MOVIES);
        }
        if (mkdirs && !dir.exists()) {
            dir.mkdirs();
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, "VID_" + stamp + ".mp4").getPath();
    }
}
