/*
 * Static holder of the active BillingService, null until something in the package sets it.
 */
package com.meldelix.payments;

public class BillingContext {
	
	private static BillingService billingService;
	
	public static BillingService getBillingService() {
		return billingService;
	}

	protected static void setBillingService(BillingService service) {
		billingService = service;
	}
}
