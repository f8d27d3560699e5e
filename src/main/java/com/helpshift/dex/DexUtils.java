/*
 * Copies a dex file from the app's assets to a file path, computes CRC32 checksums of streams,
 * opens the preferences file that holds a dex checksum, and passes a dex directory to
 * MultiDex.install. The copy and checksum helpers run before loadDex, so a caller can decide
 * whether a stored copy is out of date.
 */
package com.helpshift.dex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

public class DexUtils {
    public static final String KEY_DEX_CRC = "helpshiftDexCRC";
    private static final String PREFS_FILE = "helpshift.multidex.version";
    private static final String LOG_TAG = DexUtils.class.getSimpleName();

    /**
     * Streams the asset src into the file at dest in 8 KB chunks. Any exception, including a
     * missing asset, is only logged and not rethrown, so callers cannot tell whether dest was
     * written. Output is closed before input, and errors while closing are ignored.
     */
    public static void copy(final Context context, final String dest, final String src) {

        BufferedInputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(context.getAssets().open(src));
            out = new BufferedOutputStream(new FileOutputStream(dest));

            byte buffer[] = new byte[8192];
            int size = 0;
            while ((size = in.read(buffer, 0, 8192)) > 0) {
                out.write(buffer, 0, size);
            }

        } catch (Exception exception) {
            Log.e(LOG_TAG, exception.getMessage());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the stream to its end in 4 KB chunks, feeding each chunk to CRC32. An empty stream
     * yields 0. The stream is left open for the caller to close.
     */
    public static long getFileCRC(InputStream istream) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buff = new byte[4096];
        int size;

        while ((size = istream.read(buff)) > 0) {
            crc.update(buff, 0, size);
        }
        return crc.getValue();
    }

    public static SharedPreferences getMultiDexPreferences(Context context) {
        // Below API 11 plain private mode is used; from API 11 MODE_MULTI_PROCESS is added.
        return context.getSharedPreferences(PREFS_FILE, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    /**
     * The application context is used, and clean and crc are passed to MultiDex.install unchanged.
     */
    public static void loadDex(Context context, String dexPath, boolean clean, long crc) {
        Log.d(LOG_TAG, "Loading HS dex");
        MultiDex.install(context.getApplicationContext(), dexPath, clean, crc);
    }
}
