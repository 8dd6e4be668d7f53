package com.velsatia.asura.engine;

import com.velsatia.asura.tapjoy.AsuraTapjoy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: AsuraTapjoy's native methods (see Engine). */
@Implements(AsuraTapjoy.class)
public class ShadowAsuraTapjoy
{
	/**
	 * Only logs the award; no native code runs.
	 */
	@Implementation protected static void awardTapjoyPoints(int iPoints) { Engine.log("AsuraTapjoy.awardTapjoyPoints", iPoints); }
	@Implementation protected static String getAwardMessage(int iPoints) { return "Award " + iPoints; }
}
