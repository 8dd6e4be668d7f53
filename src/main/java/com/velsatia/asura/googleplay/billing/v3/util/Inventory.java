package com.velsatia.asura.googleplay.billing.v3.util;

import java.util.HashMap;
import java.util.Map;

/** What an inventory query found: the verified purchases owned and the products' store data, by SKU. */
public class Inventory
{
	private final Map<String, Purchase> m_xPurchases = new HashMap<String, Purchase>();
	private final Map<String, SkuDetails> m_xSkuDetails = new HashMap<String, SkuDetails>();

	/**
	 * Keyed by SKU: a second purchase or detail for the same SKU replaces the first.
	 */
	void addPurchase(Purchase xPurchase)
	{
		m_xPurchases.put(xPurchase.getSku(), xPurchase);
	}

	void addSkuDetails(SkuDetails xDetails)
	{
		m_xSkuDetails.put(xDetails.getSku(), xDetails);
	}

	/**
	 * Both getters return null for a SKU the query did not add.
	 */
	public Purchase getPurchase(String xSku)
	{
		return m_xPurchases.get(xSku);
	}

	public SkuDetails getSkuDetails(String xSku)
	{
		return m_xSkuDetails.get(xSku);
	}
}
