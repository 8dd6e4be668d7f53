package com.velsatia.asura.googleplay.billing.v3.util;

import org.json.JSONException;
import org.json.JSONObject;

/** The store's data for one product, read from the details (JSON) that the billing service returns. */
public class SkuDetails
{
	private final String m_xSku;
	private final String m_xTitle;
	private final String m_xDescription;
	private final String m_xPrice;

	/**
	 * Only productId is required; a missing title, description or price reads as the empty string.
	 * Price stays text, not a number.
	 */
	public SkuDetails(String xDetails) throws JSONException
	{
		JSONObject xData = new JSONObject(xDetails);
		m_xSku = xData.getString("productId");
		m_xTitle = xData.optString("title");
		m_xDescription = xData.optString("description");
		m_xPrice = xData.optString("price");
	}

	/**
	 * Package-private: Inventory uses it to key the details.
	 */
	String getSku()
	{
		return m_xSku;
	}

	public String getTitle()
	{
		return m_xTitle;
	}

	public String getDescription()
	{
		return m_xDescription;
	}

	public String getPrice()
	{
		return m_xPrice;
	}
}
