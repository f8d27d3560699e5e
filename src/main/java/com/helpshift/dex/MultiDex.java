package com.helpshift.dex;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Method;

import dalvik.system.BaseDexClassLoader;

/**
 * Adds the dex files of a folder to the application's class loader.
 */
public class MultiDex {

    /**
     * Each .dex file in dexDir is added through BaseDexClassLoader's addDexPath (API 24 and up),
     * and crc is stored for HelpshiftDexLoader's next check only once all are loaded. A class
     * loader that takes no dex, or a failed load, throws.
     */
    public static void install(Context context, String dexDir, boolean clean, long crc) {
        File dir = new File(dexDir);
        if (clean) {
            // ART keeps the optimized code of a loaded dex in an oat folder beside it.
            delete(new File(dir, "oat"));
        }
        ClassLoader loader = context.getClassLoader();
        if (!(loader instanceof BaseDexClassLoader)) {
            throw new IllegalStateException("The class loader " + loader + " takes no dex");
        }
        try {
            Method addDexPath = BaseDexClassLoader.class.getDeclaredMethod("addDexPath", String.class);
            addDexPath.setAccessible(true);
            for (File file : dir.listFiles()) {
                if (file.getName().endsWith(".dex")) {
                    addDexPath.invoke(loader, file.getAbsolutePath());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Dex not added: " + e, e);
        }
        DexUtils.getMultiDexPreferences(context).edit().putLong(DexUtils.KEY_DEX_CRC, crc).commit();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
