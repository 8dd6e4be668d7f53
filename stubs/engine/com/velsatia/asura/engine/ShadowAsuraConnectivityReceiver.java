package com.velsatia.asura.engine;

import com.velsatia.asura.AsuraConnectivityReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * Engine stand-in: AsuraConnectivityReceiver's native method (see Engine). It extends Robolectric's
 * receiver shadow, which delivers broadcasts to the receiver.
 */
@Implements(AsuraConnectivityReceiver.class)
public class ShadowAsuraConnectivityReceiver extends ShadowBroadcastReceiver
{
	@Implementation protected static void onConnectivityChanged(int iConnectionType) { Engine.log("AsuraConnectivityReceiver.onConnectivityChanged", iConnectionType); }
}
