package com.google.android.gms.common.api;

/** Plain stand-in for Google Play services' API key (not served here): names one API a client asks for. */
public final class Api
{
	private final String m_xName;

	public Api(String xName)
	{
		m_xName = xName;
	}

	@Override
	public String toString()
	{
		return m_xName;
	}
}
