/*
 * Parses one purchase's JSON once, in the constructor, into fields that never change afterwards;
 * only productId is required.
 */
package com.velsatia.asura.googleplay.billing.v3.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One in-app purchase, read from the purchase data (JSON) that the billing service returns. */
public class Purchase
{
	private final String m_xSku;
	private final int m_iPurchaseState;
	private final String m_xToken;
	private final String m_xOrderId;
	private final long m_lPurchaseTime;
	private final String m_xDeveloperPayload;

	public Purchase(String xPurchaseData) throws JSONException
	{
		JSONObject xData = new JSONObject(xPurchaseData);
		// getString throws JSONException when productId is missing, which IabHelper turns into
		// -1002; the opt reads below fall back to 0 or an empty string instead.
		m_xSku = xData.getString("productId");
		m_iPurchaseState = xData.optInt("purchaseState");
		m_xToken = xData.optString("purchaseToken");
		m_xOrderId = xData.optString("orderId");
		m_lPurchaseTime = xData.optLong("purchaseTime");
		m_xDeveloperPayload = xData.optString("developerPayload");
	}

	public String getSku()
	{
		return m_xSku;
	}

	public int getPurchaseState()
	{
		return m_iPurchaseState;
	}

	public String getToken()
	{
		return m_xToken;
	}

	public String getOrderId()
	{
		return m_xOrderId;
	}

	public long getPurchaseTime()
	{
		return m_lPurchaseTime;
	}

	public String getDeveloperPayload()
	{
		return m_xDeveloperPayload;
	}
}
