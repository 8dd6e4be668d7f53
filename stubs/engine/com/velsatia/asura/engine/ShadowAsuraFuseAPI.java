package com.velsatia.asura.engine;

import com.velsatia.asura.fusepowered.AsuraFuseAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: AsuraFuseAPI's native methods (see Engine). */
@Implements(AsuraFuseAPI.class)
public class ShadowAsuraFuseAPI
{
	@Implementation protected static void finishedShowingAd() { Engine.log("AsuraFuseAPI.finishedShowingAd"); }
	@Implementation protected static boolean registerGameConfigurationParameter(String xKey, String xValue) { Engine.log("AsuraFuseAPI.registerGameConfigurationParameter", xKey, xValue); return true; }
	@Implementation protected static void clearGameConfigurationParameters() { Engine.log("AsuraFuseAPI.clearGameConfigurationParameters"); }
}
