package com.velsatia.asura.engine;

import com.velsatia.asura.AsuraConnectivityReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: AsuraConnectivityReceiver's native method (see Engine). */
@Implements(AsuraConnectivityReceiver.class)
public class ShadowAsuraConnectivityReceiver
{
	@Implementation protected static void onConnectivityChanged(int iConnectionType) { Engine.log("AsuraConnectivityReceiver.onConnectivityChanged", iConnectionType); }
}
