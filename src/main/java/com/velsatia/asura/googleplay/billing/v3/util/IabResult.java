package com.velsatia.asura.googleplay.billing.v3.util;

/**
 * The outcome of one billing operation: the billing service's response code (or one of
 * IabHelper's own negative codes) and a text saying what happened.
 */
public class IabResult
{
	private final int m_iResponse;
	private final String m_xMessage;

	public IabResult(int iResponse, String xMessage)
	{
		m_iResponse = iResponse;
		// The code is appended to the text: (6, "Problem") gives "Problem (response: 6)".
		m_xMessage = xMessage + " (response: " + iResponse + ")";
	}

	public int getResponse()
	{
		return m_iResponse;
	}

	/**
	 * Only code 0 is success; every helper code is negative.
	 */
	public boolean isSuccess()
	{
		return m_iResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString()
	{
		return "IabResult: " + m_xMessage;
	}
}
