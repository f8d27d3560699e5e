package com.meldelix.economy;

import android.content.Context;
import android.content.Intent;

import com.meldelix.payments.BillingContext;

/**
 * Interface for Meldelix's Economy SDK
 * 
 * Games forward activity results to handleActivityResult():
 * 
 * <pre>
 * protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 * 		if (!MeldelixEconomy.handleActivityResult(requestCode, resultCode, data)) {
 * 			super.onActivityResult(requestCode, resultCode, data);
 * 		}
 * }
 * </pre>
 *  
 *
 */
@Deprecated
public class MeldelixEconomy {
	
	private static final String LOG_TAG = "MeldelixEconomy";

	/**
	 * Does nothing.
	 */
	@Deprecated
	public static void registerForAmazon(Context ctxt)
	{
	}

	/**
	 * Does nothing.
	 */
	@Deprecated
	public static void registerForGooglePlay(Context ctxt)
	{
	}

    /**
     * 
     * Passes an activity result to the current billing service.
     * 
     * @see Activity onActivityResult
     * @param requestCode
     *            The integer request code originally supplied to startActivityForResult(), allowing you to identify who
     *            this result came from.
     * @param resultCode
     *            The integer result code returned by the child activity through its setResult().
     * @param data
     *            An Intent, which can return result data to the caller (various data can be attached to Intent
     *            "extras").
     * @return returns true if the billing service handled the result else returns false
     */
	@Deprecated
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Requires a service set in BillingContext first; before that getBillingService returns
		// null and this call throws NullPointerException.
		return BillingContext.getBillingService().handleActivity(requestCode, resultCode, data);
	}

}
