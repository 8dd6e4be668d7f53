package com.velsatia.asura.engine;

import com.velsatia.asura.AsuraLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: AsuraLib's native methods (see Engine). */
@Implements(AsuraLib.class)
public class ShadowAsuraLib
{
	@Implementation protected static void onApplicationCreate() { Engine.log("AsuraLib.onApplicationCreate"); }
	@Implementation protected static void onCreate() { Engine.log("AsuraLib.onCreate"); }
	@Implementation protected static void onDestroy() { Engine.log("AsuraLib.onDestroy"); }
	@Implementation protected static boolean onBackPressed() { Engine.log("AsuraLib.onBackPressed"); return Engine.reply("AsuraLib.onBackPressed", false); }
	@Implementation protected static void init(int iScreenWidth, int iScreenHeight) { Engine.log("AsuraLib.init", iScreenWidth, iScreenHeight); }
	@Implementation protected static void onStart() { Engine.log("AsuraLib.onStart"); }
	@Implementation protected static void onStop() { Engine.log("AsuraLib.onStop"); }
	@Implementation protected static void onPause() { Engine.log("AsuraLib.onPause"); }
	@Implementation protected static void onResume() { Engine.log("AsuraLib.onResume"); }
	@Implementation protected static void onSurfaceCreated() { Engine.log("AsuraLib.onSurfaceCreated"); }
	@Implementation protected static void onSurfaceDestroyed() { Engine.log("AsuraLib.onSurfaceDestroyed"); }
	@Implementation protected static void onFocusGained() { Engine.log("AsuraLib.onFocusGained"); }
	@Implementation protected static void onFocusLost() { Engine.log("AsuraLib.onFocusLost"); }
	@Implementation protected static void onRestart() { Engine.log("AsuraLib.onRestart"); }
	@Implementation protected static void onSaveInstanceState() { Engine.log("AsuraLib.onSaveInstanceState"); }
	@Implementation protected static void onLowBattery() { Engine.log("AsuraLib.onLowBattery"); }
	@Implementation protected static boolean step() { return true; }
	@Implementation protected static void setTouchInfo(int[] aiPointerID, float[] afXs, float[] afYs) { Engine.log("AsuraLib.setTouchInfo", aiPointerID, afXs, afYs); }
	@Implementation protected static void setDeviceDownDirection(float fX, float fY, float fZ) { Engine.log("AsuraLib.setDeviceDownDirection", fX, fY, fZ); }
	@Implementation protected static boolean setKey(int iKey, boolean bKeyPressed) { Engine.log("AsuraLib.setKey", iKey, bKeyPressed); return Engine.reply("AsuraLib.setKey", false); }
	@Implementation protected static boolean setAxis(int iControllerID, float fAxis) { Engine.log("AsuraLib.setAxis", iControllerID, fAxis); return false; }
	@Implementation protected static void processActivityResult(int iRequestCode, int iResultCode) { Engine.log("AsuraLib.processActivityResult", iRequestCode, iResultCode); }
	@Implementation protected static int getHashID(String xText) { return Engine.hash(xText); }
	@Implementation protected static void setTextBuffer(String xBuffer, int iImeOptions) { Engine.log("AsuraLib.setTextBuffer", xBuffer, iImeOptions); }
	@Implementation protected static void endTextInput() { Engine.log("AsuraLib.endTextInput"); }
	@Implementation protected static boolean isSubmissionBuild() { return Engine.reply("AsuraLib.isSubmissionBuild", false); }
	@Implementation protected static boolean isDebugOutputEnabled() { return true; }
	@Implementation protected static void setPaths(String xInternalDirectory, String xExternalDirectory, String xCachePath) { Engine.log("AsuraLib.setPaths", xInternalDirectory, xExternalDirectory, xCachePath); }
	@Implementation protected static void setPathsForExpansionAPK(String xPluginName, String xExpansionPath) { Engine.log("AsuraLib.setPathsForExpansionAPK", xPluginName, xExpansionPath); }
	@Implementation protected static String getLocalisedString(int iHashID, int iStringId) { return "Text " + iHashID + "/" + iStringId; }
	@Implementation protected static String getProjectName() { return "Asura"; }
}
