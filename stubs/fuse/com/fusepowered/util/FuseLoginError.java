package com.fusepowered.util;

/** Plain stand-in for the Fuse SDK's login error (ad and analytics service, not served here). */
public class FuseLoginError
{
	private final int m_iErrorCode;

	public FuseLoginError(int iErrorCode)
	{
		m_iErrorCode = iErrorCode;
	}

	public int getErrorCode()
	{
		return m_iErrorCode;
	}
}
