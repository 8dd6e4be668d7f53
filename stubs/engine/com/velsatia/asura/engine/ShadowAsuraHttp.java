package com.velsatia.asura.engine;

import com.velsatia.asura.AsuraHttp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: AsuraHttp's native method (see Engine); the journal shows the bytes received. */
@Implements(AsuraHttp.class)
public class ShadowAsuraHttp
{
	@Implementation protected static void bufferResponseData(int iHandle, byte[] axResponseData, int iSize) { Engine.log("AsuraHttp.bufferResponseData", iHandle, new String(axResponseData, 0, iSize), iSize); }
}
