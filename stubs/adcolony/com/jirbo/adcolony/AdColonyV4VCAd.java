package com.jirbo.adcolony;

/**
 * Plain stand-in for an AdColony rewarded video ad (ad service, not served here): ready when its
 * zone was configured; shown, it starts and ends at once.
 */
public class AdColonyV4VCAd extends AdColonyAd
{
	private final String m_xZone;
	private AdColonyAdListener m_xListener = null;

	public AdColonyV4VCAd(String xZone)
	{
		m_xZone = xZone;
	}

	public boolean isReady()
	{
		return AdColony.zones.contains(m_xZone);
	}

	public AdColonyV4VCAd withListener(AdColonyAdListener xListener)
	{
		m_xListener = xListener;
		return this;
	}

	public void show()
	{
		if (m_xListener != null)
		{
			m_xListener.onAdColonyAdStarted(this);
			m_xListener.onAdColonyAdAttemptFinished(this);
		}
	}
}
