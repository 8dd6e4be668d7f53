package com.fusepowered.fuseapi;

import com.fusepowered.util.VerifiedPurchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the Fuse SDK (ad and analytics service, not served here): it keeps what the
 * app hands it.
 */
public class FuseAPI
{
	/** The purchases registered so far, in order. */
	public static final List<VerifiedPurchase> registeredPurchases = new ArrayList<VerifiedPurchase>();

	public static void registerInAppPurchase(VerifiedPurchase xPurchase)
	{
		registeredPurchases.add(xPurchase);
	}
}
