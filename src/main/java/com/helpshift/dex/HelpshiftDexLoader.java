/*
 * Installs a dex file shipped in the app's assets into the running class loader, then reaches
 * Helpshift classes by name through reflection. installDex checksums the asset and copies it to a
 * private files directory only when no copy exists there or the CRC saved in preferences differs
 * from the asset's. It then loads that directory through DexUtils.loadDex. A static flag, guarded
 * by a lock, turns later calls into no-ops once a load has succeeded. The getters resolve classes
 * with Class.forName, which throws ClassNotFoundException if the class loader cannot reach them.
 */
package com.helpshift.dex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class is responsible for adding new classes.dex file (hs's classes.dex)
 * to the list of dex files which the application's classLoader uses to load the
 * classes at run-time.
 */
public class HelpshiftDexLoader {

    private static final String LOG_TAG = HelpshiftDexLoader.class.getSimpleName();
    // assets directory containing the helpshift dex file.
    private static final String HS_DEX_ASSETS_DIR = "helpshift";
    // name of the file containing dexes for helpshift
    private static final String HELPSHIFT_DEX_NAME = "helpshift_classes.dex";
    /**
     * Set only after loadDex returns without throwing, so a failed load lets a later call retry.
     * It is read and written only while holding lockObject.
     */
    private static boolean isDexLoaded = false;
    private static Object lockObject = new Object();

    /**
     * Calls the static no-argument getInstance on the campaigns class. If that method is absent or
     * throws, the error is logged and null is returned instead of an exception.
     */
    public static Object getHelpshiftCampaignsInstance() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Object instance = null;
        try {
            Class c = Class.forName("com.helpshift.campaigns.Campaigns");
            Method method = c.getMethod("getInstance");
            instance = method.invoke(null);
        } catch (NoSuchMethodException exception) {
            Log.e(LOG_TAG, exception.getMessage());
        } catch (InvocationTargetException exception) {
            Log.e(LOG_TAG, "Error : ", exception);
        }
        return instance;
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor and creates a new object on
     * every call.
     */
    public static Object getHelpshiftInstance() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Class c = Class.forName("com.helpshift.Helpshift");
        return c.newInstance();
    }

    public static Object getHelpshiftLogInstance() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Class c = Class.forName("com.helpshift.support.Log");
        return c.newInstance();
    }

    public static Object getHelpshiftSupportInstance() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Object instance = null;
        try {
            Class c = Class.forName("com.helpshift.support.Support");
            Method method = c.getMethod("getInstance");
            instance = method.invoke(null);
        } catch (NoSuchMethodException exception) {
            Log.e(LOG_TAG, exception.getMessage());
        } catch (InvocationTargetException exception) {
            Log.e(LOG_TAG, "Error : ", exception);
        }
        return instance;
    }

    public static void installDex(Context context) {
        boolean needToReload = false;
        // The check, copy and load run as one step under the lock, so two concurrent callers
        // cannot copy over the file while the other is loading it.
        synchronized (lockObject) {
            if (isDexLoaded) {
                Log.d(LOG_TAG, "Dex already loaded.");
            } else {
                String assetName = HS_DEX_ASSETS_DIR + File.separator + HELPSHIFT_DEX_NAME;
                // location to which HS classes.dex file is to be copied to load the dex at run-time
                String dexDir = context.getFilesDir().getAbsolutePath() + File.separator + "helpshift_dexDir";
                // file to which the dex asset is copied
                new File(dexDir).mkdirs();
                File dexFile = new File(dexDir, "classes2.dex");
                long dexFileCRC = 0;
                // compute hs-dex's crc to check if the dex has changed
                try {
                    // The CRC is taken from the asset, not from the copied file. If the asset
                    // cannot be opened, the method returns without loading and isDexLoaded stays
                    // false.
                    dexFileCRC = DexUtils.getFileCRC(context.getAssets().open(assetName));
                } catch (IOException exception) {
                    Log.e(LOG_TAG, "CRC check error : " + exception.getMessage());
                    return;
                }
                if (dexFile.exists()) {
                    SharedPreferences preferences = DexUtils.getMultiDexPreferences(context);
                    // A CRC32 value always lies between 0 and 2^32-1, so the default of -2 can
                    // never match. A missing key therefore always forces a fresh copy.
                    long existingCRC = preferences.getLong(DexUtils.KEY_DEX_CRC, -2);
                    Log.d(LOG_TAG, "Dex CRC : " + dexFileCRC);
                    Log.d(LOG_TAG, "Existing CRC : " + existingCRC);
                    // Example: asset CRC 12345 with 12345 stored means no copy and clean=false.
                    // The same asset with nothing stored (-2) means the asset is copied and
                    // clean=true.
                    needToReload = dexFileCRC != existingCRC;
                } else {
                    needToReload = true;
                }
                if (needToReload) {
                    DexUtils.copy(context, dexFile.getAbsolutePath(), assetName);
                }
                try {
                    // The directory, not the file, is passed, and needToReload is forwarded as the
                    // clean flag along with the asset's CRC.
                    DexUtils.loadDex(context, dexDir, needToReload, dexFileCRC);
                    isDexLoaded = true;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error : ", e);
                }
            }
        }
    }
}
