package com.velsatia.asura.engine;

import com.velsatia.asura.googleplay.billing.v3.AsuraGooglePlayBilling_V3;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: AsuraGooglePlayBilling_V3's native methods (see Engine). getAPIID is the
 * billing flow's request code, a plain stable number; the engine hands the flow's activity result
 * back through AsuraGooglePlayBilling_V3.handleActivityResult.
 */
@Implements(AsuraGooglePlayBilling_V3.class)
public class ShadowAsuraGooglePlayBilling_V3
{
	@Implementation protected static void onTransactionsRestored() { Engine.log("AsuraGooglePlayBilling_V3.onTransactionsRestored"); }
	@Implementation protected static void onProductDataReceived(String xProductID, String xTitle, String xDescription, String xPrice) { Engine.log("AsuraGooglePlayBilling_V3.onProductDataReceived", xProductID, xTitle, xDescription, xPrice); }
	@Implementation protected static void onConnected() { Engine.log("AsuraGooglePlayBilling_V3.onConnected"); }
	@Implementation protected static void onPurchaseRestored(int iHashID) { Engine.log("AsuraGooglePlayBilling_V3.onPurchaseRestored", iHashID); }
	@Implementation protected static int getAPIID() { return 1001; }
}
