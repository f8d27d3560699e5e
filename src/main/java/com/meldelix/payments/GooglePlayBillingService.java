/*
 * Connects a Unity game to the Google Play in-app billing service (API version 3) and sends
 * results back to a named Unity game object as JSON strings through UnitySendMessage. bindService
 * binds to the Play Store's billing service; onServiceConnected stores the binder proxy and runs
 * setup, which checks billing support, registers a purchases-updated broadcast receiver and an
 * activity-result listener, and sends OnIAPInitializationCallback. consume, getItemSkus and
 * getPurchases run on a three-thread pool, while purchase runs on the caller's thread and opens
 * the Play purchase screen, whose result comes back through handleActivity. Purchase data is
 * passed on as successful only after an RSA signature check against the configured or manifest
 * public key.
 */
package com.meldelix.payments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePlayBillingService implements BillingService {

	/** Billing response codes */
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	
	/**
	 * Item type passed to the support, SKU, purchase-list and buy-intent calls, so subscriptions
	 * are never queried.
	 */
	private static final String IN_APP_TYPE = "inapp";
	private static final String LOG_TAG = "Unity";
	/**
	 * Worker threads shared by consume, getItemSkus and getPurchases; up to three such requests
	 * run at once, so their callbacks can reach Unity in a different order than the calls.
	 */
	private static final int POOL_SIZE = 3;
	private static final int API_VERSION_3 = 3;
	private static final String PRODUCTS = "products";
	/**
	 * Used both as the key read from Play's reply bundles and as the key in the JSON sent to
	 * Unity.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESULT_CODE = "RESULT_CODE";
	private static final String BUY_INTENT = "BUY_INTENT";
	/**
	 * Like the signature key below, this names both an intent extra read from the purchase result
	 * and a field of the JSON sent to Unity.
	 */
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String ERROR_CODE = "errorCode";
	private static final String STATUS = "status";
	/**
	 * Request code of the buy intent; handleActivity processes only results carrying this code and
	 * returns false for all others.
	 */
	static final int PURCHASE_REQUEST_CODE = 19810610;
	private String gameObjectName;
	/**
	 * Set by onServiceConnected and cleared on disconnect; the request methods use it without a
	 * null check, so calling them before connection ends in an exception that is reported to
	 * Unity.
	 */
	private IInAppBillingService inAppBillingService;
	/**
	 * Holds the return value of Context.bindService; true means a bind was accepted, not that
	 * onServiceConnected has run yet.
	 */
	private boolean isServiceBinded = false;
	/**
	 * These four flags are set once and never cleared, and are read only by getDiagnostics.
	 */
	private boolean serviceDisconnectedCalled = false;
	private boolean serviceConnectedCalled = false;
	private boolean unbindServiceCalled = false;
	private boolean bindServiceCalled = false;
	/**
	 * Set after the first successful setup and never reset, so a later instance registers no
	 * receiver or listener of its own and the ones registered earlier keep calling the first
	 * instance.
	 */
	private static boolean serviceConnected = false; //static so the receiver and listener are registered only once
	/**
	 * Base64 X.509 RSA key used by verifyPurchase; the constructor replaces a null or empty value
	 * with manifest meta-data.
	 */
	private String publicKey;
	private Context context;
	private IabBroadcastReceiver broadcastReceiver;
	private Executor executor;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceConnectedCalled = true;
			inAppBillingService = IInAppBillingService.Stub
					.asInterface(service);
			Log.i(LOG_TAG, "Service connected. Attempting to complete initialization");
			// setup runs only from here or from bindService when a bind is already held, so
			// initialization is reported once the proxy is available.
			setup();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceDisconnectedCalled = true;
			// With the proxy cleared, isBillingSupportedCheck returns -1 and unbindService skips
			// the unbind.
			inAppBillingService = null;
		}
	};

	/**
	 * Constructs GooglePlayBillingService with the required gameObjectName
	 * 
	 * @param gameObjectName
	 *            - The gameObject name used to send the result of calls back to
	 *            unity through UnityPlayer.UnitySendMessage.
	 * @param publicKey
	 *            - The base64 Google Play License key
	 */
	public GooglePlayBillingService(String gameObjectName, String publicKey) {
		// An empty name is rejected as well, also reported as NullPointerException.
		if (gameObjectName == null || gameObjectName.length() == 0) {
			throw new NullPointerException("GameObjectName cannot be null");
		}

		if (UnityPlayer.currentActivity == null) {
			throw new NullPointerException("UnityPlayer context cannot be null");
		}
		
		this.gameObjectName = gameObjectName;
		this.publicKey = publicKey;
		
		// All execution work is done in a thread pool.
		context = UnityPlayer.currentActivity;
		executor = Executors.newFixedThreadPool(POOL_SIZE);		
		// Registers this instance so InAppPurchaseActivity can route activity results to
		// handleActivity.
		BillingContext.setBillingService(this);
		// The manifest value may also be absent, in which case publicKey stays null.
		if(this.publicKey == null || this.publicKey.length() == 0){
			Log.w(LOG_TAG,"GooglePublicKey is undefined. Fallbacking back to GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY in androidmanifest.xml");
			this.publicKey = getMetadata("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");
		}
	}

	/**
	 * Connection-state snapshot appended to exception reports sent to Unity, showing whether a
	 * failure came before binding, before connection or after a disconnect.
	 */
	private String getDiagnostics() {
		String diags = "[onServiceConnected invoked: "+serviceConnectedCalled+", onServiceDisconnected invoked: "+serviceDisconnectedCalled+
		", serviceConnected: "+serviceConnected+
		", bindService called: "+bindServiceCalled+", unbindService called: "+unbindServiceCalled+
		", serviceBinded: "+isServiceBinded+", inAppBillingService: "+inAppBillingService+"]";
		return diags;
	}

	private String getMetadata(String key) {
		String metadata = null;

		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			// metaData is null when the manifest declares none; that NullPointerException is
			// caught below and null is returned, as it is for a missing key.
			metadata = appInfo.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG,"Failed to load meta-data, NameNotFound",e);
		} catch (NullPointerException e) {
			Log.e(LOG_TAG,"Failed to load meta-data, NullPointer",e);
		}

		return metadata;
	}

	/**
	 * Completes billing setup and reports the result to Unity
	 */
	private void setup() {		
		Map<String, Object> data = new HashMap<String, Object>();
		
		// -1 means no proxy or a RemoteException; any nonzero result takes the failure branch with
		// the code in errorMessage.
		int responseCode = isBillingSupportedCheck();
		if (responseCode == 0) {
			// register to the broadcast
			// only call once
			if(!serviceConnected){
				broadcastReceiver = new IabBroadcastReceiver(
						new IabBroadcastReceiver.IabBroadcastListener() {

							@Override
							public void receivedBroadcast() {
								Log.i(LOG_TAG,"received broadcast message from PURCHASES_UPDATED");
								// A null payload fetches the first page of owned items, so
								// purchases changed outside the app are sent again through
								// OnIAPPurchaseCallback.
								getPurchases(null);
							}
						});
				IntentFilter broadcastFilter = new IntentFilter(
						"com.android.vending.billing.PURCHASES_UPDATED");
				context.registerReceiver(broadcastReceiver, broadcastFilter);
				
				MeldelixUnityActivity.registerListener(new MeldelixUnityActivity.Listener() {
					@Override
					public void onNotify(int requestCode, int resultCode, Intent data,
							MeldelixUnityActivity context) {
					   // Routes results from MeldelixUnityActivity into this instance, as
					   // InAppPurchaseActivity does for its own results.
					   handleActivity(requestCode,resultCode,data);
					}
				});			
				serviceConnected = true;
			}

			// Success is sent as a status of true with no other fields.
			data.put(STATUS, true);
			JSONObject jsonObj = new JSONObject(data);
			UnityPlayer.UnitySendMessage(gameObjectName,
					"OnIAPInitializationCallback", jsonObj.toString());
		} else {
			data.put(STATUS, false);
			data.put(ERROR_CODE, BILLING_NOT_SUPPORTED);
			data.put("errorMessage", "Billing is not supported. Response code: "+responseCode);
			JSONObject jsonObj = new JSONObject(data);
			UnityPlayer
					.UnitySendMessage(gameObjectName,
							"OnIAPInitializationCallback", jsonObj.toString());
		}
	}

	@Override
	public boolean bindService() {
		bindServiceCalled = true;
		
		// When a bind is already held, no new bind is made; setup reruns against the current proxy
		// and reports initialization again, or reports failure with -1 if the service has
		// disconnected.
		if (!isServiceBinded) {
			Log.i(LOG_TAG,
					"Service has not been binded. Attempting to bind");
			Intent serviceIntent = new Intent(
					"com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");

			// If no service answers the billing intent, no bind is attempted and false is returned
			// without any Unity callback.
			List<ResolveInfo> intentList = context.getPackageManager()
					.queryIntentServices(serviceIntent, 0);

			if (intentList != null && !intentList.isEmpty()) {
				// True here only means the bind was accepted; setup follows later from
				// onServiceConnected.
				isServiceBinded = context.bindService(serviceIntent,
						serviceConnection, Context.BIND_AUTO_CREATE);
			}
		} else {
			Log.i(LOG_TAG,
					"Service was previously binded. Attempting to complete initialization");
			setup();
		}

		return isServiceBinded;
	}

	@Override
	public void consume(final String payload) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(LOG_TAG,"consuming products with payload="+payload);
					// The payload must be a JSON object with a token field holding the purchase
					// token to consume.
					JSONObject jsonObject = new JSONObject(payload);
					String token = jsonObject.getString("token");
					// The consume call's return code is not read, so a completed consume sends
					// nothing to Unity; only exceptions are reported, on OnIAPPurchaseCallback.
					inAppBillingService.consumePurchase(API_VERSION_3,
							context.getPackageName(), token);
				} catch (Exception e) {
					Log.e(LOG_TAG,"Exception occurred during purchase",e);					
					UnityHelper.UnitySendErrorMessage(gameObjectName,
							"OnIAPPurchaseCallback", e, getDiagnostics());
				}
			}
		});
	}

	@Override
	public void getItemSkus(final String payload) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					List<String> skuList = new ArrayList<String>();
					// The payload must be a JSON array of SKU strings.
					JSONArray products = new JSONArray(payload);

					for (int i = 0; i < products.length(); i++) {
						skuList.add(products.getString(i));
					}
					
					// can't do empty query					
					if(skuList.size() == 0){
						Log.d(LOG_TAG,"getItemSkus: nothing to query");
						JSONObject data = new JSONObject();
						data.put(STATUS, true);
						// Putting null removes the key in org.json, so the empty result is sent as
						// a status of true with no products field.
						data.put(PRODUCTS, null);
						UnityPlayer.UnitySendMessage(gameObjectName,
								"OnIAPGetProductsCallback", data.toString());
						return;
					}
					
					// skus are queried in batches of this size
					int queryMaxNumber = 19;					
					JSONArray jsonArray = new JSONArray();					

					// Each pass takes up to 19 SKUs from the front of the list; for example 45
					// SKUs are queried as batches of 19, 19 and 7.
					while (skuList.size() > 0) {
						int end = Math.min(queryMaxNumber, skuList.size());
						ArrayList<String> querySkuList = new ArrayList<String>(
								skuList.subList(0, end));
						// removeAll drops every occurrence of the taken SKUs, so a duplicate
						// further down is not queried again and each pass shrinks the list by at
						// least one.
						skuList.removeAll(querySkuList);

						Bundle skuDetails = new Bundle();
						skuDetails.putStringArrayList(
								"ITEM_ID_LIST",
								new ArrayList<String>(querySkuList));

						skuDetails = inAppBillingService.getSkuDetails(
								API_VERSION_3, context.getPackageName(),
								IN_APP_TYPE, skuDetails);

						// A failed batch sends the response code as an error and discards details
						// collected from earlier batches.
						int response = skuDetails.getInt(RESPONSE_CODE);
						if (response == BILLING_RESPONSE_RESULT_OK) {
							ArrayList<String> detailList = skuDetails
									.getStringArrayList("DETAILS_LIST");

							for (String temp : detailList) {
								JSONObject obj = new JSONObject(temp);
								jsonArray.put(obj);
							}						
						} else {
							UnityHelper.UnitySendErrorMessage(gameObjectName,
									"OnIAPGetProductsCallback", response);
							return;
						}
					}					
					
					// Details from all batches are sent together in one callback.
					JSONObject data = new JSONObject();
					data.put(STATUS, true);
					data.put(PRODUCTS, jsonArray);
					UnityPlayer.UnitySendMessage(gameObjectName,
							"OnIAPGetProductsCallback", data.toString());
				} catch (Exception e) {
					Log.e(LOG_TAG,"Exception occurred during purchase",e);					
					UnityHelper.UnitySendErrorMessage(gameObjectName,
							"OnIAPGetProductsCallback", e, getDiagnostics());
				}
			}
		});
	}

	@Override
	public void getPurchases(final String payload) {
		Log.i(LOG_TAG,"getPurchases with payload="+payload);
		
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String continuation = null;
					// An empty or null payload starts from the first page; otherwise the payload's
					// token is a continuation token from an earlier page.
					if (!TextUtils.isEmpty(payload)) {
						JSONObject json = new JSONObject(payload);
						continuation = json.getString("token");
					}

					Bundle response = inAppBillingService.getPurchases(
							API_VERSION_3, context.getPackageName(),
							IN_APP_TYPE, continuation);

					int responseCode = response.getInt(RESPONSE_CODE);

					// A non-OK response code ends the task without any callback to Unity.
					if (responseCode == BILLING_RESPONSE_RESULT_OK) {

						ArrayList<String> itemList = response
								.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String> dataList = response
								.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = response
								.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						continuation = response
								.getString("INAPP_CONTINUATION_TOKEN");

						// The data, signature and item lists are read in parallel by index, and
						// each purchase is sent as its own OnIAPPurchaseCallback message.
						for (int i = 0; i < dataList.size(); ++i) {
							String purchaseData = dataList.get(i);
							String signature = signatureList.get(i);
							String sku = itemList.get(i);
							// A failed check sends error code 10004 for that item and the loop
							// continues with the rest.
							if (verifyPurchase(publicKey, purchaseData,
									signature)) {
								JSONObject data = new JSONObject();
								data.put(STATUS, true);
								data.put(RESULT_CODE, Activity.RESULT_OK);
								data.put(RESPONSE_CODE, responseCode);
								data.put(INAPP_PURCHASE_DATA, purchaseData);
								data.put(INAPP_DATA_SIGNATURE, signature);
								UnityPlayer.UnitySendMessage(gameObjectName,
										"OnIAPPurchaseCallback", data.toString());
							} else {
								//error verifying purchase
								UnityHelper
										.UnitySendErrorMessage(
												gameObjectName,
												"OnIAPPurchaseCallback",
												10004);
							}
						}

						// The next page is queued as a new pool task, so pages arrive as separate
						// messages; a page without a token ends the chain.
						if (continuation != null) {
							//try again with token
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("token", continuation);
							getPurchases(jsonObj.toString());
						}
					}
				} catch (Exception e) {
					Log.e(LOG_TAG,"Exception occurred during purchase",e);					
					UnityHelper.UnitySendErrorMessage(gameObjectName,
							"OnIAPPurchaseCallback", e, getDiagnostics());
				}
			}
		});
	}

	@Override
	public boolean handleActivity(int requestCode, int resultCode, Intent data) {
		// The return value tells InAppPurchaseActivity whether to pass the result on to its
		// superclass.
		boolean handled = false;
		Log.i(LOG_TAG,"handleActivity for requestCode="+requestCode+" resultCode="+resultCode);
		
		if (requestCode == PURCHASE_REQUEST_CODE) {
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put(STATUS, true);
				jsonObj.put(RESULT_CODE, resultCode);
				
				// With no data intent, only the result code is sent and handled stays false, so
				// the caller also passes the result to its superclass.
				if (data == null) {
					//no purchase data, send back only the result code
					UnityPlayer.UnitySendMessage(gameObjectName,
							"OnIAPPurchaseCallback", jsonObj.toString());
				} else {
					String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
					String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
					// A missing response extra defaults to 0, the OK code.
					int response = data.getIntExtra(RESPONSE_CODE,0);
					jsonObj.put(RESPONSE_CODE, response);
					jsonObj.put(INAPP_PURCHASE_DATA,purchaseData);
					jsonObj.put(INAPP_DATA_SIGNATURE, signature);		
					
			        // Only RESULT_OK results are verified; others are forwarded with status true
			        // and their result and response codes for Unity to inspect.
			        if (resultCode == Activity.RESULT_OK) {
					
						if (verifyPurchase(publicKey, purchaseData, signature)) {
							UnityPlayer.UnitySendMessage(gameObjectName,
									"OnIAPPurchaseCallback", jsonObj.toString());
						} else {
							// Status switches to false with error code 10004, while the purchase
							// data and signature stay in the message.
							jsonObj.put(STATUS, false);
							jsonObj.put(ERROR_CODE, 10004);
							UnityPlayer.UnitySendMessage(gameObjectName,
									"OnIAPPurchaseCallback", jsonObj.toString());
						}
			        }
			        else {
			        	UnityPlayer.UnitySendMessage(gameObjectName, "OnIAPPurchaseCallback", jsonObj.toString());
			        }
			        handled = true;
				}
			} catch (Exception e) {
				Log.e(LOG_TAG,"Exception occurred during purchase",e);				
				UnityHelper.UnitySendErrorMessage(gameObjectName,
						"OnIAPPurchaseCallback", e);
				handled = true;
			}
		}

		return handled;
	}

	public int isBillingSupportedCheck() {
		// -1 lies outside the response codes declared above and marks a missing proxy or a failed
		// remote call.
		int result = -1;
		if (inAppBillingService != null) {
			try {
				result = inAppBillingService.isBillingSupported(API_VERSION_3,
						context.getPackageName(), IN_APP_TYPE);
			} catch (RemoteException e) {
				Log.e(LOG_TAG,
						"RemoteException occurred when checking isBillingSupported",e);
			}
		}

		return result;
	}

	@Override
	public void purchase(String payload) {
		// Runs on the caller's thread, not the pool, and starts the purchase screen on the current
		// Unity activity.
		try {
			Log.d(LOG_TAG,"purchasing with payload="+payload);
			// The payload needs product_id and developer_payload fields; a missing one throws
			// JSONException, which is reported with the JSON exception code.
			JSONObject payloadJson = new JSONObject(payload);
			String sku = payloadJson.getString("product_id");
			String developerPayload = payloadJson.getString("developer_payload");
			Bundle buyIntentBundle = inAppBillingService.getBuyIntent(
					API_VERSION_3, context.getPackageName(), sku, IN_APP_TYPE, developerPayload);

			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent buyIntent = buyIntentBundle
						.getParcelable(BUY_INTENT);

				// The result reaches onActivityResult with PURCHASE_REQUEST_CODE and from there
				// handleActivity; the empty Intent and zero flags add nothing to it.
				UnityPlayer.currentActivity.startIntentSenderForResult(
						buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE,
						new Intent(), 0, 0, 0);
			} else {
				UnityHelper.UnitySendErrorMessage(gameObjectName,
						"OnIAPPurchaseCallback", response);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG,"Exception occurred during purchase.",e);			
			UnityHelper.UnitySendErrorMessage(gameObjectName,
					"OnIAPPurchaseCallback",e,getDiagnostics());
		}
	}

	@Override
	public void unbindService() {
		unbindServiceCalled = true;
		
		// After a disconnect the proxy is null, so no unbind is made here.
		if (inAppBillingService != null && isServiceBinded) {
			this.context.unbindService(serviceConnection);
			// Clearing the flag lets a later bindService bind again instead of rerunning setup.
			isServiceBinded = false;
		}
	}

	/**
	 * Verifies that the data was signed with the given signature, and returns
	 * the verification result.
	 * 
	 * @param base64PublicKey
	 *            the base64-encoded public key to use for verifying.
	 * @param signedData
	 *            the signed JSON string (signed, not encrypted)
	 * @param signature
	 *            the signature for the data, signed with the private key
	 */
	public boolean verifyPurchase(String base64PublicKey, String signedData,
			String signature) {
		boolean goodSig = false;
		try {
			byte[] key = Base64.decode(base64PublicKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory
					.generatePublic(new X509EncodedKeySpec(key));
			// Checks an RSA signature over the SHA-1 digest of the purchase JSON's bytes.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes());

			byte[] sig_data = Base64.decode(signature, Base64.DEFAULT);
			goodSig = sig.verify(sig_data);

			if (!goodSig) {
				Log.e(LOG_TAG,"Signature verification failed.");
			}
		} catch (Exception e) {
			Log.e(LOG_TAG,
					"Exception occurred when verifying purchase",e);
		}
		// Any failure, including null inputs, a bad key or malformed Base64, is caught and logged
		// and yields false, so callers never get an exception from here.
		return goodSig;
	}
}
