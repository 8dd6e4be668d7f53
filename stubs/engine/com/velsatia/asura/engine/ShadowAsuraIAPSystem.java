package com.velsatia.asura.engine;

import com.velsatia.asura.AsuraIAPSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: AsuraIAPSystem's native methods (see Engine). */
@Implements(AsuraIAPSystem.class)
public class ShadowAsuraIAPSystem
{
	@Implementation protected static void processItemFailed(int iFailedID) { Engine.log("AsuraIAPSystem.processItemFailed", iFailedID); }
	@Implementation protected static boolean processItemPurchased(int iProductID) { Engine.log("AsuraIAPSystem.processItemPurchased", iProductID); return Engine.reply("AsuraIAPSystem.processItemPurchased", true); }
	@Implementation protected static boolean processItemRevoked(int iProductID) { Engine.log("AsuraIAPSystem.processItemRevoked", iProductID); return true; }
	@Implementation protected static boolean isPurchaseConsumable(String xProductID) { return Engine.reply("AsuraIAPSystem.isPurchaseConsumable", false); }
}
