/*
 * Helpers for configuring the app by reflection: invokeConfigs calls static methods named in
 * strings, isClass tests whether a class can be loaded, and isKindle compares the device maker.
 */
package com.meldelix.MeldelixUnityActivity;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public class MeldelixUnityUtils {

    /*
     * Each config is "className:methodName[:paramClassName]"; the static method is invoked
     * with no argument, or with the caller when a parameter class is given.
     */
    public static void invokeConfigs(Object caller, String[] configs)
    {
    	for(String config : configs) {
    		// split drops trailing empty parts, so "com.x.Init:" yields one part and is skipped
    		// like an entry with no colon.
    		String[] classAndMethod = config.split(":");
            try {
                if(classAndMethod.length <= 1) {
                    continue;
                }
                
                // The target class is initialized with the caller's loader, so its static
                // initializers run even if the method lookup then fails.
                Class clazz = Class.forName(classAndMethod[0], true, caller.getClass().getClassLoader());
                Method method = null;
                if (classAndMethod.length > 2)
                {
                    Class paramClass = Class.forName(classAndMethod[2], false, caller.getClass().getClassLoader());
                    // getDeclaredMethod sees only methods declared on that class with exactly this
                    // parameter type, and invoke with a null target needs a static method.
                    method = clazz.getDeclaredMethod(classAndMethod[1], paramClass);
                    if (paramClass.isAssignableFrom(caller.getClass()))
                    {
                        method.invoke(null, caller);
                    }
                    else
                    {
                    	Log.e(caller.getClass().getName(), "param " + paramClass.getName() + " isn't assignable from " + caller.getClass().getName());
                    }
                }
                else
                {
                    method = clazz.getDeclaredMethod(classAndMethod[1]);
                    method.invoke(null);
                }

                Log.d(caller.getClass().getName(), clazz.getName() + ":" + method.getName());
            }
            catch(Exception ex) {
                // Each entry fails alone: the error is logged and the loop continues with the next
                // one.
                Log.e(caller.getClass().getName(), String.valueOf(ex.getMessage()));
                ex.printStackTrace();
            }
        }
	}
    
    public static boolean isClass(Object caller, String className) {
        boolean ret;
        try {
            // Loads without initializing; only ClassNotFoundException yields false.
            Class.forName(className, false, caller.getClass().getClassLoader());
            ret = true;
        }
        catch (ClassNotFoundException e)
        {
        	ret = false;
        }
    	return ret;
    }
    
    public static boolean isKindle()
    {
        return Build.MANUFACTURER.equals("Amazon");
    }
}
