package com.fusepowered.util;

/** Plain stand-in for the Fuse SDK's purchase record (ad and analytics service, not served here). */
public class VerifiedPurchase
{
	public final String purchaseState;
	public final String purchaseToken;
	public final String productId;
	public final String orderId;
	public final long purchaseTime;
	public final String developerPayload;

	public VerifiedPurchase(String xPurchaseState, String xPurchaseToken, String xProductId, String xOrderId, long lPurchaseTime, String xDeveloperPayload)
	{
		purchaseState = xPurchaseState;
		purchaseToken = xPurchaseToken;
		productId = xProductId;
		orderId = xOrderId;
		purchaseTime = lPurchaseTime;
		developerPayload = xDeveloperPayload;
	}
}
