package com.fusepowered.util;

/** Plain stand-in for the Fuse SDK's FuseAddFriendError type (ad and analytics service, not served here). */
public class FuseAddFriendError
{
}
