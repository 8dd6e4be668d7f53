package com.jirbo.adcolony;

/** Plain stand-in for an AdColony reward (ad service, not served here). */
public class AdColonyV4VCReward
{
	private final boolean m_bSuccess;
	private final String m_xName;
	private final int m_iAmount;

	public AdColonyV4VCReward(boolean bSuccess, String xName, int iAmount)
	{
		m_bSuccess = bSuccess;
		m_xName = xName;
		m_iAmount = iAmount;
	}

	public boolean success()
	{
		return m_bSuccess;
	}

	public String name()
	{
		return m_xName;
	}

	public int amount()
	{
		return m_iAmount;
	}
}
