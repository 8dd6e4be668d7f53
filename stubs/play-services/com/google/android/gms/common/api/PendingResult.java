package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * Plain stand-in for Google Play services' pending result (not served here): the stand-in answers
 * at once, so await hands back the result it was made with.
 */
public class PendingResult<R>
{
	private final R m_xResult;

	public PendingResult(R xResult)
	{
		m_xResult = xResult;
	}

	/**
	 * Waits for nothing; Play services' waits up to lTime.
	 */
	public R await(long lTime, TimeUnit xUnit)
	{
		return m_xResult;
	}
}
