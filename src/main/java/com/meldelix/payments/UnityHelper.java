/*
 * Builds the JSON error messages sent to Unity game objects: each has status false and an
 * errorCode, and those built from an exception also carry an errorMessage with the exception
 * message, its stack trace and a diagnostics string.
 */
package com.meldelix.payments;

import android.os.RemoteException;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityHelper {
	/**
	 * JSONException and RemoteException, subclasses included, get their own codes; anything else,
	 * such as a NullPointerException, maps to the unexpected-exception code.
	 */
	public static int ExceptionToErrorCodeMap(Throwable t) {
		if(t instanceof JSONException) {
			return BillingService.JSON_EXCEPTION;
		}
		else if(t instanceof RemoteException) {
			return BillingService.REMOTE_EXCEPTION;
		}
		else
		{
			return BillingService.UNEXPECTED_EXCEPTION;
		}
	}
	
	public static void UnitySendErrorMessage(String listenerName, String methodName, int errorCode) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("status", false);
		data.put("errorCode", errorCode);
		UnityPlayer.UnitySendMessage(listenerName, methodName, new JSONObject(data).toString());
	}
		
	public static void UnitySendErrorMessage(String listenerName, String methodName, Throwable t) {
		// Used where no connection state is at hand, so diagnostics reads none.
		UnitySendErrorMessage(listenerName, methodName, t, "none");
	}
	
	public static void UnitySendErrorMessage(String listenerName, String methodName, Throwable t, String diagnostics) {
		int errorCode = ExceptionToErrorCodeMap(t);
		String errorMessage = "message="+t.getMessage()+" Stacktrace="+getStackTrace(t)+" Diagnostics="+diagnostics;
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("status", false);
		data.put("errorCode", errorCode);
		data.put("errorMessage", errorMessage);
		UnityPlayer.UnitySendMessage(listenerName, methodName, new JSONObject(data).toString());
	}
	
	private static String getStackTrace(Throwable t) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintWriter s = new PrintWriter(out);
		t.printStackTrace(s);
		// PrintWriter buffers its output, so without this flush the captured trace could be empty
		// or cut short.
		s.flush();
		return out.toString();			
	}
}
