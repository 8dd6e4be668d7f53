package com.fusepowered.util;

/** Plain stand-in for the Fuse SDK's FuseMailError type (ad and analytics service, not served here). */
public class FuseMailError
{
}
