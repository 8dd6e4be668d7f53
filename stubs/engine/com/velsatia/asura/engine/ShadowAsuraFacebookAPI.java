package com.velsatia.asura.engine;

import com.velsatia.asura.facebook.AsuraFacebookAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: AsuraFacebookAPI's native methods (see Engine). */
@Implements(AsuraFacebookAPI.class)
public class ShadowAsuraFacebookAPI
{
	@Implementation protected static void registerID(int iMessageID) { Engine.log("AsuraFacebookAPI.registerID", iMessageID); }
	@Implementation protected static void setCurrentUserID(String szUserID) { Engine.log("AsuraFacebookAPI.setCurrentUserID", szUserID); }
	@Implementation protected static void setCurrentUserAccessToken(String szAccessToken) { Engine.log("AsuraFacebookAPI.setCurrentUserAccessToken", szAccessToken); }
	@Implementation protected static void onResult(boolean bSuccess) { Engine.log("AsuraFacebookAPI.onResult", bSuccess); }
	@Implementation protected static void onNewLogin() { Engine.log("AsuraFacebookAPI.onNewLogin"); }
	@Implementation protected static void onNewPermissions() { Engine.log("AsuraFacebookAPI.onNewPermissions"); }
	@Implementation protected static void onRequestReceived(String xTitle, String xMessage, String xFrom, String xData) { Engine.log("AsuraFacebookAPI.onRequestReceived", xTitle, xMessage, xFrom, xData); }
	@Implementation protected static void onFriendReceived(String szUid, String szName, boolean bIsAppUser, boolean bHasPlatform) { Engine.log("AsuraFacebookAPI.onFriendReceived", szUid, szName, bIsAppUser, bHasPlatform); }
	@Implementation protected static void onRequestListEntryReceived(String szMessage, String szSenderUid, String szRequestId, String szData) { Engine.log("AsuraFacebookAPI.onRequestListEntryReceived", szMessage, szSenderUid, szRequestId, szData); }
	@Implementation protected static void initialiseFriendList(int iFriendCount) { Engine.log("AsuraFacebookAPI.initialiseFriendList", iFriendCount); }
	@Implementation protected static void finaliseFriendList() { Engine.log("AsuraFacebookAPI.finaliseFriendList"); }
}
