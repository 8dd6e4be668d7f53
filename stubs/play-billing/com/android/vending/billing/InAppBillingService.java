package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plain stand-in for the Play Store's in-app billing service (not served here). It answers
 * unpaid: nothing is owned, no product has store data, and a purchase screen ends unpaid
 * (cancelled). Only a test's own calls change that: own() and offer() take purchase data the test
 * signed itself, list() a product's data, fail() the answer of a call. register() puts a fresh
 * store where the Play Store would be (action ...InAppBillingService.BIND, package
 * com.android.vending); the start and the tests call it.
 */
public class InAppBillingService extends Service
{
	public static final String xBIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String xPACKAGE = "com.android.vending";

	/** The calls the store got, e.g. "consumePurchase(token)", "getSkuDetails(20)". */
	public static final List<String> calls = new ArrayList<String>();

	private static final Map<String, String[]> s_xOwned = new LinkedHashMap<String, String[]>();
	private static final Map<String, String[]> s_xOffered = new HashMap<String, String[]>();
	private static final Map<String, String> s_xDetails = new HashMap<String, String>();
	private static final Map<String, int[]> s_xFailures = new HashMap<String, int[]>();
	private static String s_xBuying = null;

	/** A fresh store (unpaid), bound for the billing intent through Robolectric. */
	public static void register()
	{
		calls.clear();
		s_xOwned.clear();
		s_xOffered.clear();
		s_xDetails.clear();
		s_xFailures.clear();
		s_xBuying = null;
		Intent xBind = new Intent(xBIND_ACTION).setPackage(xPACKAGE);
		IBinder xBinder = Robolectric.setupService(InAppBillingService.class).onBind(xBind);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(xBind, new ComponentName(xPACKAGE, InAppBillingService.class.getName()), xBinder);
	}

	/** A test's own purchase (data and signature), owned already. */
	public static void own(String xPurchaseData, String xSignature)
	{
		s_xOwned.put(field(xPurchaseData, "productId"), new String[] { xPurchaseData, xSignature });
	}

	/** A test's own purchase (data and signature) that the purchase screen for its product ends with. */
	public static void offer(String xPurchaseData, String xSignature)
	{
		s_xOffered.put(field(xPurchaseData, "productId"), new String[] { xPurchaseData, xSignature });
	}

	/** A test's own store data for one product. */
	public static void list(String xSku, String xTitle, String xDescription, String xPrice)
	{
		try
		{
			s_xDetails.put(xSku, new JSONObject().put("productId", xSku).put("title", xTitle).put("description", xDescription).put("price", xPrice).toString());
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/** The next iTimes calls of xMethod (e.g. "getPurchases") answer iResponse. */
	public static void fail(String xMethod, int iResponse, int iTimes)
	{
		s_xFailures.put(xMethod, new int[] { iResponse, iTimes });
	}

	/**
	 * Ends the purchase screen that the activity started last, as the Play Store would: paid with
	 * the test's offered purchase for that product, else unpaid (cancelled). Returns the result
	 * code the activity got.
	 */
	public static int finishPurchase(Activity xActivity)
	{
		ShadowActivity.IntentSenderRequest xRequest = Shadows.shadowOf(xActivity).getLastIntentSenderRequest();
		String[] axPurchase = s_xOffered.remove(s_xBuying);
		Intent xResult = new Intent();
		int iResultCode = Activity.RESULT_CANCELED;
		if (axPurchase == null)
		{
			xResult.putExtra("RESPONSE_CODE", 1);
		}
		else
		{
			s_xOwned.put(s_xBuying, axPurchase);
			xResult.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", axPurchase[0]).putExtra("INAPP_DATA_SIGNATURE", axPurchase[1]);
			iResultCode = Activity.RESULT_OK;
		}
		s_xBuying = null;
		Shadows.shadowOf(xActivity).callOnActivityResult(xRequest.requestCode, iResultCode, xResult);
		return iResultCode;
	}

	private static String field(String xPurchaseData, String xName)
	{
		try
		{
			return new JSONObject(xPurchaseData).getString(xName);
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/** The response a test set for this call, else iResponse. */
	private static int answer(String xMethod, int iResponse)
	{
		int[] aiFailure = s_xFailures.get(xMethod);
		if (aiFailure != null && aiFailure[1] > 0)
		{
			aiFailure[1]--;
			return aiFailure[0];
		}
		return iResponse;
	}

	@Override
	public IBinder onBind(Intent xIntent)
	{
		return new IInAppBillingService.Stub()
		{
			@Override
			public int isBillingSupported(int iApiVersion, String xPackageName, String xType)
			{
				calls.add("isBillingSupported(" + iApiVersion + ", " + xType + ")");
				return answer("isBillingSupported", iApiVersion >= 3 && "inapp".equals(xType) ? 0 : 3);
			}

			@Override
			public Bundle getSkuDetails(int iApiVersion, String xPackageName, String xType, Bundle xSkusBundle)
			{
				ArrayList<String> xSkus = xSkusBundle.getStringArrayList("ITEM_ID_LIST");
				calls.add("getSkuDetails(" + xSkus.size() + ")");
				ArrayList<String> xDetails = new ArrayList<String>();
				for (String xSku : xSkus)
				{
					if (s_xDetails.containsKey(xSku))
					{
						xDetails.add(s_xDetails.get(xSku));
					}
				}
				Bundle xReply = new Bundle();
				xReply.putInt("RESPONSE_CODE", answer("getSkuDetails", 0));
				xReply.putStringArrayList("DETAILS_LIST", xDetails);
				return xReply;
			}

			// Always answers 0, even for a product already owned; the Play Store answers 7 (item
			// already owned) then.
			@Override
			public Bundle getBuyIntent(int iApiVersion, String xPackageName, String xSku, String xType, String xDeveloperPayload)
			{
				calls.add("getBuyIntent(" + xSku + ")");
				s_xBuying = xSku;
				Intent xScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage(xPACKAGE).putExtra("sku", xSku);
				Bundle xReply = new Bundle();
				xReply.putInt("RESPONSE_CODE", answer("getBuyIntent", 0));
				xReply.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, xScreen, PendingIntent.FLAG_IMMUTABLE));
				return xReply;
			}

			// Ignores xType and xContinuationToken and returns every owned product in one reply;
			// the Play Store lists only purchases of the asked type and can page them with a
			// continuation token.
			@Override
			public Bundle getPurchases(int iApiVersion, String xPackageName, String xType, String xContinuationToken)
			{
				calls.add("getPurchases(" + xType + ")");
				ArrayList<String> xSkus = new ArrayList<String>();
				ArrayList<String> xData = new ArrayList<String>();
				ArrayList<String> xSignatures = new ArrayList<String>();
				for (Map.Entry<String, String[]> xOwned : s_xOwned.entrySet())
				{
					xSkus.add(xOwned.getKey());
					xData.add(xOwned.getValue()[0]);
					xSignatures.add(xOwned.getValue()[1]);
				}
				Bundle xReply = new Bundle();
				xReply.putInt("RESPONSE_CODE", answer("getPurchases", 0));
				xReply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", xSkus);
				xReply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", xData);
				xReply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", xSignatures);
				return xReply;
			}

			@Override
			public int consumePurchase(int iApiVersion, String xPackageName, String xPurchaseToken)
			{
				calls.add("consumePurchase(" + xPurchaseToken + ")");
				int iResponse = answer("consumePurchase", 0);
				if (iResponse != 0)
				{
					return iResponse;
				}
				for (Map.Entry<String, String[]> xOwned : s_xOwned.entrySet())
				{
					if (xPurchaseToken.equals(field(xOwned.getValue()[0], "purchaseToken")))
					{
						s_xOwned.remove(xOwned.getKey());
						return 0;
					}
				}
				return 8;
			}
		};
	}
}
