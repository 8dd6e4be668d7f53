package com.velsatia.asura.engine;

import com.velsatia.asura.flurry.AsuraFlurryAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: AsuraFlurryAPI's native methods (see Engine). */
@Implements(AsuraFlurryAPI.class)
public class ShadowAsuraFlurryAPI
{
	@Implementation protected static void onVideoCompleted(String xAdSpace) { Engine.log("AsuraFlurryAPI.onVideoCompleted", xAdSpace); }
	@Implementation protected static void onAdFinished(String xAdSpace) { Engine.log("AsuraFlurryAPI.onAdFinished", xAdSpace); }
}
