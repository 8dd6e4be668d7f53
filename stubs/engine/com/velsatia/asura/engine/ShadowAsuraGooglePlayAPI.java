package com.velsatia.asura.engine;

import com.velsatia.asura.googleplay.AsuraGooglePlayAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: AsuraGooglePlayAPI's native methods (see Engine). The engine holds no key or
 * salt here: both are empty unless a test sets its own.
 */
@Implements(AsuraGooglePlayAPI.class)
public class ShadowAsuraGooglePlayAPI
{
	@Implementation protected static String getPublicKey() { return Engine.reply("AsuraGooglePlayAPI.getPublicKey", ""); }
	@Implementation protected static byte[] getSALT() { return Engine.reply("AsuraGooglePlayAPI.getSALT", new byte[0]); }
	@Implementation protected static void onAPKDownloadCancelled() { Engine.log("AsuraGooglePlayAPI.onAPKDownloadCancelled"); }
	@Implementation protected static void onAPKDownloadComplete() { Engine.log("AsuraGooglePlayAPI.onAPKDownloadComplete"); }
}
