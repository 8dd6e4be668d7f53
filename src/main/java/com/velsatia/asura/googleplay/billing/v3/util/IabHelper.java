/*
 * Binds the Play Store billing service and runs the purchase lifecycle over it. startSetup binds
 * and reports whether in-app items are supported; after that, queryInventoryAsync,
 * launchPurchaseFlow and consumeAsync call the bound service held in m_xService. Query and consume
 * work is posted to a main-looper Handler, and a posted task does nothing, calling no listener, if
 * the service is unbound or was lost when it runs. A purchase flow spans two calls:
 * launchPurchaseFlow records the request code and listener, and the host activity must pass its
 * result to handleActivityResult, which clears them. dispose unbinds and drops the pending
 * purchase listener.
 */
package com.velsatia.asura.googleplay.billing.v3.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (version 3) for the bridge
 * (AsuraGooglePlayBilling_V3): binds it, queries purchases and product data, runs the purchase
 * flow and consumes purchases. Every purchase's data must verify against the app's public key
 * (SHA1withRSA, base64 X.509 key); an empty key, data or signature fails. Results are handed to
 * the listeners on the main thread, after the call that asked for them has returned.
 */
public class IabHelper
{
	// Response codes of the billing service
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	// The helper's own codes
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Negative, so they can't be confused with the service's own codes above, which are zero or
	 * positive.
	 */
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Sent as the API version in every service call; setup checks support for it together with
	 * "inapp", the only item type this class uses.
	 */
	private static final int iAPI_VERSION = 3;
	private static final String xITEM_TYPE_INAPP = "inapp";
	/**
	 * The bind intent names the Play Store package explicitly, so only that app's service answers
	 * the bind action.
	 */
	private static final String xBIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String xBIND_PACKAGE = "com.android.vending";

	public interface OnIabSetupFinishedListener
	{
		public void onIabSetupFinished(IabResult xResult);
	}

	public interface QueryInventoryFinishedListener
	{
		public void onQueryInventoryFinished(IabResult xResult, Inventory xInventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		public void onIabPurchaseFinished(IabResult xResult, Purchase xInfo);
	}

	public interface OnConsumeFinishedListener
	{
		public void onConsumeFinished(Purchase xPurchase, IabResult xResult);
	}

	public interface OnConsumeMultiFinishedListener
	{
		public void onConsumeMultiFinished(List<Purchase> xPurchases, List<IabResult> xResults);
	}

	private final Context m_xContext;
	private final String m_xPublicKey;
	/**
	 * Tasks posted here run on the main thread after the current call returns, so query and
	 * consume listeners are never called from inside queryInventoryAsync or consumeAsync.
	 */
	private final Handler m_xHandler = new Handler(Looper.getMainLooper());
	private IInAppBillingService m_xService = null;
	private ServiceConnection m_xConnection = null;
	/**
	 * Together with m_xPurchaseListener, identifies the one purchase flow awaiting a result; a
	 * newer launch overwrites both.
	 */
	private int m_iRequestCode = 0;
	private OnIabPurchaseFinishedListener m_xPurchaseListener = null;

	public IabHelper(Context xContext, String xBase64PublicKey)
	{
		// The application context is kept for binding and package-name lookups, not the context
		// passed in.
		m_xContext = xContext.getApplicationContext();
		m_xPublicKey = xBase64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener xListener)
	{
		m_xConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName xName, IBinder xBinder)
			{
				// asInterface turns the binder into the service proxy; a null proxy is reported as
				// billing unavailable (3).
				m_xService = IInAppBillingService.Stub.asInterface(xBinder);
				if (m_xService == null)
				{
					xListener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not available"));
					return;
				}
				int iResponse;
				try
				{
					// A RemoteException becomes -1001; any code other than 0 gets the "not
					// supported" message, though the code itself is passed on unchanged.
					iResponse = m_xService.isBillingSupported(iAPI_VERSION, m_xContext.getPackageName(), xITEM_TYPE_INAPP);
				}
				catch (RemoteException e)
				{
					iResponse = IABHELPER_REMOTE_EXCEPTION;
				}
				xListener.onIabSetupFinished(new IabResult(iResponse, iResponse == BILLING_RESPONSE_RESULT_OK ? "Setup successful" : "In-app billing not supported"));
			}

			@Override
			public void onServiceDisconnected(ComponentName xName)
			{
				m_xService = null;
			}
		};

		Intent xBindIntent = new Intent(xBIND_ACTION);
		xBindIntent.setPackage(xBIND_PACKAGE);
		// When bindService fails, the connection is dropped at once so dispose won't try to unbind
		// it, and the listener hears unavailable (3) from within this call.
		if (!m_xContext.bindService(xBindIntent, m_xConnection, Context.BIND_AUTO_CREATE))
		{
			m_xConnection = null;
			xListener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not available"));
		}
	}

	public void dispose()
	{
		// Only a successful bind leaves a connection to unbind; clearing the listener below makes
		// a later handleActivityResult return false.
		if (m_xConnection != null)
		{
			m_xContext.unbindService(m_xConnection);
		}
		m_xConnection = null;
		m_xService = null;
		m_xPurchaseListener = null;
	}

	public void queryInventoryAsync(final boolean bQuerySkuDetails, List<String> xMoreSkus, final QueryInventoryFinishedListener xListener)
	{
		// The SKU list is copied now, so changes the caller makes afterwards don't affect the
		// query; it must be non-null.
		final List<String> xSkus = new ArrayList<String>(xMoreSkus);
		m_xHandler.post(new Runnable()
		{
			public void run()
			{
				if (m_xService == null)
				{
					return;
				}
				Inventory xInventory = new Inventory();
				// Details are queried only when owned purchases loaded with code 0; on any failure
				// the listener still receives the inventory, holding whatever was added before the
				// error.
				int iResponse = queryPurchases(xInventory);
				if (iResponse == BILLING_RESPONSE_RESULT_OK && bQuerySkuDetails)
				{
					iResponse = querySkuDetails(xInventory, xSkus);
				}
				xListener.onQueryInventoryFinished(new IabResult(iResponse, iResponse == BILLING_RESPONSE_RESULT_OK ? "Inventory refreshed" : "Error refreshing inventory"), xInventory);
			}
		});
	}

	/** Adds each owned purchase whose data verifies; the rest are left out. */
	private int queryPurchases(Inventory xInventory)
	{
		// Pages through owned items: each response may carry a continuation token, and the loop
		// repeats until the token is null or empty.
		String xContinuationToken = null;
		try
		{
			do
			{
				Bundle xOwned = m_xService.getPurchases(iAPI_VERSION, m_xContext.getPackageName(), xITEM_TYPE_INAPP, xContinuationToken);
				int iResponse = getResponseCode(xOwned);
				if (iResponse != BILLING_RESPONSE_RESULT_OK)
				{
					return iResponse;
				}
				ArrayList<String> xDataList = xOwned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> xSignatureList = xOwned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Data and signatures are paired by index, so lists of unequal length can't be
				// matched and the whole query fails with -1002.
				if (xDataList == null || xSignatureList == null || xDataList.size() != xSignatureList.size())
				{
					return IABHELPER_BAD_RESPONSE;
				}
				for (int i = 0; i < xDataList.size(); i++)
				{
					// A purchase whose signature fails is skipped without error, while a verified
					// one whose JSON lacks productId throws and ends the query with -1002.
					// Inventory keeps one purchase per SKU, so a later entry with the same SKU
					// replaces an earlier one.
					if (verifyPurchase(xDataList.get(i), xSignatureList.get(i)))
					{
						xInventory.addPurchase(new Purchase(xDataList.get(i)));
					}
				}
				xContinuationToken = xOwned.getString("INAPP_CONTINUATION_TOKEN");
			}
			while (!TextUtils.isEmpty(xContinuationToken));
		}
		catch (RemoteException e)
		{
			return IABHELPER_REMOTE_EXCEPTION;
		}
		catch (org.json.JSONException e)
		{
			return IABHELPER_BAD_RESPONSE;
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory xInventory, List<String> xSkus)
	{
		// An empty SKU list succeeds without calling the service.
		if (xSkus.isEmpty())
		{
			return BILLING_RESPONSE_RESULT_OK;
		}
		Bundle xQuery = new Bundle();
		xQuery.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(xSkus));
		try
		{
			Bundle xDetails = m_xService.getSkuDetails(iAPI_VERSION, m_xContext.getPackageName(), xITEM_TYPE_INAPP, xQuery);
			int iResponse = getResponseCode(xDetails);
			if (iResponse != BILLING_RESPONSE_RESULT_OK)
			{
				return iResponse;
			}
			ArrayList<String> xDetailsList = xDetails.getStringArrayList("DETAILS_LIST");
			if (xDetailsList == null)
			{
				return IABHELPER_BAD_RESPONSE;
			}
			for (String xJson : xDetailsList)
			{
				// A details entry without productId throws and ends the query with -1002, keeping
				// the entries added before it.
				xInventory.addSkuDetails(new SkuDetails(xJson));
			}
		}
		catch (RemoteException e)
		{
			return IABHELPER_REMOTE_EXCEPTION;
		}
		catch (org.json.JSONException e)
		{
			return IABHELPER_BAD_RESPONSE;
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void launchPurchaseFlow(Activity xActivity, String xSku, int iRequestCode, OnIabPurchaseFinishedListener xListener)
	{
		IabResult xResult;
		try
		{
			// The last argument is the developer payload, sent empty here.
			Bundle xBuy = m_xService.getBuyIntent(iAPI_VERSION, m_xContext.getPackageName(), xSku, xITEM_TYPE_INAPP, "");
			int iResponse = getResponseCode(xBuy);
			PendingIntent xBuyIntent = xBuy.getParcelable("BUY_INTENT");
			// Both are needed: code 0 with no BUY_INTENT becomes -1002, while a non-zero code is
			// passed on as it is, e.g. 1 for a user cancel.
			if (iResponse == BILLING_RESPONSE_RESULT_OK && xBuyIntent != null)
			{
				// Recorded before the screen starts so that handleActivityResult can match the
				// result whenever it arrives.
				m_iRequestCode = iRequestCode;
				m_xPurchaseListener = xListener;
				xActivity.startIntentSenderForResult(xBuyIntent.getIntentSender(), iRequestCode, new Intent(), 0, 0, 0);
				return;
			}
			xResult = new IabResult(iResponse == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : iResponse, "Unable to buy item " + xSku);
		}
		catch (IntentSender.SendIntentException e)
		{
			// The flow never started, so the pending listener is cleared and a stray result with
			// this request code is ignored.
			m_xPurchaseListener = null;
			xResult = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent for " + xSku);
		}
		catch (RemoteException e)
		{
			xResult = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception buying " + xSku);
		}
		// Every failure reaches the listener directly from this call, with a null purchase.
		xListener.onIabPurchaseFinished(xResult, null);
	}

	/**
	 * Hands the purchase flow's result to its listener; false when the request code is not the
	 * flow's or no flow is waiting.
	 */
	public boolean handleActivityResult(int iRequestCode, int iResultCode, Intent xData)
	{
		// The request code alone is not enough: before any launch, or once a result has been
		// handled, the listener is null and the call returns false.
		if (iRequestCode != m_iRequestCode || m_xPurchaseListener == null)
		{
			return false;
		}
		// Cleared before the listener runs, so each flow is answered once and the listener may
		// launch another flow.
		OnIabPurchaseFinishedListener xListener = m_xPurchaseListener;
		m_xPurchaseListener = null;

		IabResult xResult;
		Purchase xPurchase = null;
		// Without data the response defaults to 0; with data, a missing RESPONSE_CODE also counts
		// as 0 (see getResponseCode).
		int iResponse = xData == null ? BILLING_RESPONSE_RESULT_OK : getResponseCode(xData.getExtras());
		// By case: RESULT_OK with no data gives -1002; RESULT_OK with code 0 verifies and parses
		// the purchase; RESULT_OK with another code, e.g. 6, passes that code on; RESULT_CANCELED
		// gives -1005 whatever the data says; any other result code gives -1006.
		if (iResultCode == Activity.RESULT_OK && xData == null)
		{
			xResult = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result");
		}
		else if (iResultCode == Activity.RESULT_OK && iResponse == BILLING_RESPONSE_RESULT_OK)
		{
			String xPurchaseData = xData.getStringExtra("INAPP_PURCHASE_DATA");
			String xSignature = xData.getStringExtra("INAPP_DATA_SIGNATURE");
			// Starts as a verification failure and is replaced only when the signature checks and
			// the JSON parses, so the purchase stays null on every failure.
			xResult = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed");
			if (verifyPurchase(xPurchaseData, xSignature))
			{
				try
				{
					xPurchase = new Purchase(xPurchaseData);
					xResult = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
				}
				catch (org.json.JSONException e)
				{
					xResult = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data");
				}
			}
		}
		else if (iResultCode == Activity.RESULT_OK)
		{
			xResult = new IabResult(iResponse, "Problem purchasing item");
		}
		else if (iResultCode == Activity.RESULT_CANCELED)
		{
			xResult = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled purchase");
		}
		else
		{
			xResult = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response");
		}
		xListener.onIabPurchaseFinished(xResult, xPurchase);
		return true;
	}

	public void consumeAsync(final Purchase xPurchase, final OnConsumeFinishedListener xListener)
	{
		m_xHandler.post(new Runnable()
		{
			public void run()
			{
				// If the service is gone when the task runs, the listener is never called.
				if (m_xService != null)
				{
					xListener.onConsumeFinished(xPurchase, consume(xPurchase));
				}
			}
		});
	}

	public void consumeAsync(final List<Purchase> xPurchases, final OnConsumeMultiFinishedListener xListener)
	{
		m_xHandler.post(new Runnable()
		{
			public void run()
			{
				if (m_xService == null)
				{
					return;
				}
				List<IabResult> xResults = new ArrayList<IabResult>();
				for (Purchase xPurchase : xPurchases)
				{
					// Purchases are consumed one after another on the main thread; results line up
					// by index with xPurchases, and one failure doesn't stop the rest.
					xResults.add(consume(xPurchase));
				}
				xListener.onConsumeMultiFinished(xPurchases, xResults);
			}
		});
	}

	private IabResult consume(Purchase xPurchase)
	{
		// An empty or null token is rejected as -1002 without calling the service.
		if (TextUtils.isEmpty(xPurchase.getToken()))
		{
			return new IabResult(IABHELPER_BAD_RESPONSE, "No token to consume " + xPurchase.getSku());
		}
		try
		{
			int iResponse = m_xService.consumePurchase(iAPI_VERSION, m_xContext.getPackageName(), xPurchase.getToken());
			return new IabResult(iResponse, (iResponse == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + xPurchase.getSku());
		}
		catch (RemoteException e)
		{
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception consuming " + xPurchase.getSku());
		}
	}

	/** A missing response code means OK. */
	private static int getResponseCode(Bundle xBundle)
	{
		// A null bundle and a bundle without RESPONSE_CODE both read as 0, i.e. OK.
		return xBundle == null ? BILLING_RESPONSE_RESULT_OK : xBundle.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
	}

	/** The purchase data must carry a valid signature by the app's key; empty key, data or signature fail. */
	private boolean verifyPurchase(String xPurchaseData, String xSignature)
	{
		if (TextUtils.isEmpty(m_xPublicKey) || TextUtils.isEmpty(xPurchaseData) || TextUtils.isEmpty(xSignature))
		{
			return false;
		}
		try
		{
			// The key is decoded and the verifier built on every call; a bad key, bad base64 or a
			// non-matching signature all end as false, the first two through the catch below.
			PublicKey xKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_xPublicKey, Base64.DEFAULT)));
			Signature xVerifier = Signature.getInstance("SHA1withRSA");
			xVerifier.initVerify(xKey);
			xVerifier.update(xPurchaseData.getBytes("UTF-8"));
			return xVerifier.verify(Base64.decode(xSignature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
