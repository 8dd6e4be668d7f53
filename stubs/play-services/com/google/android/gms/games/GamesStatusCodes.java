package com.google.android.gms.games;

/** Plain stand-in for Google Play games' status codes (not served here). */
public final class GamesStatusCodes
{
	public static final int STATUS_OK = 0;
	public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
	/**
	 * Only three codes here; the library defines many more.
	 */
	public static final int STATUS_NETWORK_ERROR_NO_DATA = 4;

	private GamesStatusCodes()
	{
	}

	public static String getStatusString(int iStatusCode)
	{
		switch (iStatusCode)
		{
			case STATUS_OK: return "STATUS_OK";
			case STATUS_CLIENT_RECONNECT_REQUIRED: return "STATUS_CLIENT_RECONNECT_REQUIRED";
			case STATUS_NETWORK_ERROR_NO_DATA: return "STATUS_NETWORK_ERROR_NO_DATA";
			default: return "unknown status " + iStatusCode;
		}
	}
}
