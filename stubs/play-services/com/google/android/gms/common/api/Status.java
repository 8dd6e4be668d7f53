package com.google.android.gms.common.api;

/** Plain stand-in for Google Play services' call status (not served here): a status code. */
public final class Status
{
	private final int m_iStatusCode;

	public Status(int iStatusCode)
	{
		m_iStatusCode = iStatusCode;
	}

	public int getStatusCode()
	{
		return m_iStatusCode;
	}
}
