/*
 * Every method here is abstract, so a subclass must implement all of them; FuseAPI.startSession
 * calls only sessionStartReceived, then gameConfigurationReceived, posted to the main thread.
 */
package com.fusepowered.util;

import java.util.ArrayList;

/** Plain stand-in for the Fuse SDK's session callback type (ad and analytics service, not served here). */
public abstract class FuseCallback
{
	public abstract void sessionStartReceived();
	public abstract void sessionLoginError(FuseLoginError xError);
	public abstract void gameConfigurationReceived();
	public abstract void accountLoginComplete(int iType, String xAccountId);
	public abstract void adAvailabilityResponse(int iAvailable, int iError);
	public abstract void callback();
	public abstract void chatListError(FuseChatError xError);
	public abstract void chatListReceived(ArrayList<ChatMessage> axMessages, String xFuseId);
	public abstract void friendAccepted(String xFuseId, FuseAcceptFriendError xError);
	public abstract void friendAdded(String xFuseId, FuseAddFriendError xError);
	public abstract void friendRejected(String xFuseId, FuseRejectFriendError xError);
	public abstract void friendRemoved(String xFuseId, FuseRemoveFriendError xError);
	public abstract void friendsListError(FuseFriendsListError xError);
	public abstract void friendsListUpdated(ArrayList<Player> axFriends);
	public abstract void incentiveActionCompletedStatus(String xStatus);
	public abstract void mailAcknowledged(int iMessageId, String xFuseId, int iRequestId);
	public abstract void mailError(FuseMailError xError, int iRequestId);
	public abstract void mailListError(FuseMailError xError);
	public abstract void mailListReceived(ArrayList<Mail> axMail, String xFuseId);
	public abstract void notificationAction(String xAction);
	public abstract void rewardRedeemed(int iReward, int iAmount, String xName, String xId);
	public abstract void timeUpdated(int iTime);
}
