package com.velsatia.asura.engine;

import com.velsatia.asura.AsuraIntentHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: AsuraIntentHandler's native method (see Engine). */
@Implements(AsuraIntentHandler.class)
public class ShadowAsuraIntentHandler
{
	@Implementation protected static boolean handleFacebookRequests(String xRequestIds) { Engine.log("AsuraIntentHandler.handleFacebookRequests", xRequestIds); return true; }
}
