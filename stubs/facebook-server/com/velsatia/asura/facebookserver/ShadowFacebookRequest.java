package com.velsatia.asura.facebookserver;

import com.facebook.Request;
import com.facebook.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part for the Facebook SDK's Graph connections under Robolectric. The SDK opens every
 * connection in chunked streaming mode; Android's HttpURLConnection then sends a GET without a
 * body, but the JVM's (which Robolectric leaves in place) refuses to read the answer of a chunked
 * GET. Here the connection is opened with the same headers and left unchunked.
 */
@Implements(value = Request.class, isInAndroidSdk = false)
public class ShadowFacebookRequest
{
	@Implementation
	protected static HttpURLConnection createConnection(URL xUrl) throws IOException
	{
		HttpURLConnection xConnection = (HttpURLConnection) xUrl.openConnection();
		xConnection.setRequestProperty("User-Agent", "FBAndroidSDK." + Settings.getSdkVersion());
		xConnection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		return xConnection;
	}
}
