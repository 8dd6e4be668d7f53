package com.velsatia.asura.engine;

import com.velsatia.asura.adcolony.AsuraAdColony;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: AsuraAdColony's native methods (see Engine). */
@Implements(AsuraAdColony.class)
public class ShadowAsuraAdColony
{
	@Implementation protected static void onVideoFinished(String xAdZone) { Engine.log("AsuraAdColony.onVideoFinished", xAdZone); }
	@Implementation protected static void onCurrencyAwarded(String xCurrencyName, int iAmountAwarded) { Engine.log("AsuraAdColony.onCurrencyAwarded", xCurrencyName, iAmountAwarded); }
	@Implementation protected static String getStoreName() { return Engine.reply("AsuraAdColony.getStoreName", "GooglePlay"); }
	@Implementation protected static boolean areAdsSkippable() { return Engine.reply("AsuraAdColony.areAdsSkippable", false); }
}
