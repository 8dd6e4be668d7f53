/*
 * Exposes natively implemented methods: key and salt getters, and notices that an APK download was
 * cancelled or completed.
 */
package com.velsatia.asura.googleplay;

public class AsuraGooglePlayAPI {
	
	public static native String getPublicKey();
	public static native byte [] getSALT();
	public static native void onAPKDownloadCancelled();
	public static native void onAPKDownloadComplete();
}
