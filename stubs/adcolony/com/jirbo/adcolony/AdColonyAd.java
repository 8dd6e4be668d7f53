package com.jirbo.adcolony;

/** Plain stand-in for an AdColony ad (ad service, not served here). */
public class AdColonyAd
{
}
