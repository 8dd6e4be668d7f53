/*
 * Supplies empty bodies for the chat, mail, friend, reward, timing and other FuseCallback
 * notifications. A subclass, such as the anonymous one in AsuraFuseAPI.startSession, then needs to
 * write only the handlers it uses. Each notification handled here is ignored: none changes state
 * or reaches native code. The class is abstract and package-private, so it is used only through
 * subclasses in this package.
 */
package com.velsatia.asura.fusepowered;

import com.fusepowered.util.ChatMessage;
import com.fusepowered.util.FuseAcceptFriendError;
import com.fusepowered.util.FuseAddFriendError;
import com.fusepowered.util.FuseCallback;
import com.fusepowered.util.FuseChatError;
import com.fusepowered.util.FuseFriendsListError;
import com.fusepowered.util.FuseMailError;
import com.fusepowered.util.FuseRejectFriendError;
import com.fusepowered.util.FuseRemoveFriendError;
import com.fusepowered.util.Mail;
import com.fusepowered.util.Player;

import java.util.ArrayList;

abstract class FuseConnectionCallback extends FuseCallback {
	@Override public void accountLoginComplete(int arg0, String arg1) {}
	/**
	 * Ad availability replies on this callback are dropped; AsuraFuseAPI checks ads through its
	 * own FuseAdCallback.
	 */
	@Override public void adAvailabilityResponse(int iAvailable, int iError) {}
	@Override public void callback() {}
	@Override public void chatListError(FuseChatError arg0) {}
	@Override public void chatListReceived(ArrayList<ChatMessage> arg0, String arg1) {}
	@Override public void friendAccepted(String arg0, FuseAcceptFriendError arg1) {}
	@Override public void friendAdded(String arg0, FuseAddFriendError arg1) {}
	@Override public void friendRejected(String arg0, FuseRejectFriendError arg1) {}
	@Override public void friendRemoved(String arg0, FuseRemoveFriendError arg1) {}
	@Override public void friendsListError(FuseFriendsListError arg0) {}
	@Override public void friendsListUpdated(ArrayList<Player> arg0) {}
	@Override public void incentiveActionCompletedStatus(String arg0) {}
	@Override public void mailAcknowledged(int arg0, String arg1, int arg2) {}
	@Override public void mailError(FuseMailError arg0, int arg1) {}
	@Override public void mailListError(FuseMailError arg0) {}
	@Override public void mailListReceived(ArrayList<Mail> arg0, String arg1) {}
	@Override public void notificationAction(String arg0) {}
	@Override public void rewardRedeemed(int arg0, int arg1, String arg2, String arg3) {}
	@Override public void timeUpdated(int arg0) {}
}
