/*
 * Static helpers for UTC timestamps, hex encoding of bytes and reading a stream into one string,
 * sharing only the hex digit table.
 */
package com.garvarix.sdk.v3;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class GarvaRixUtil 
{
	@SuppressLint("SimpleDateFormat")
	public static String nowAsIso8601()
	{
		TimeZone tz = TimeZone.getTimeZone("UTC");
		// The pattern has no zone suffix, so setting UTC fixes which clock it shows; a fresh
		// formatter per call avoids sharing SimpleDateFormat.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		dateFormat.setTimeZone(tz);
		return dateFormat.format(new Date());
	}

	public static long currentTimeSeconds()
	{
		long time = System.currentTimeMillis();
		// Integer division truncates, e.g. 1999 ms becomes 1 second.
		time /= 1000;
		return time;
	}
	
	public static String bytesToHex(byte[] aBytes) 
	{
	    char[] hexChars = new char[aBytes.length * 2];
	    for ( int j = 0; j < aBytes.length; j++ ) 
	    {
	        // Masking turns the signed byte into 0-255, e.g. -1 becomes 255, written as FF.
	        int v = aBytes[j] & 0xFF;
	        hexChars[j * 2] = m_hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = m_hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	public static String streamToString(InputStream anInputStream)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(anInputStream));
		StringBuilder builder = new StringBuilder();
		String result = null;
		
		String line;
		try 
		{
			while ( (line = reader.readLine()) != null) 
			{
				// Each line gets a newline appended, so CRLF input comes out as LF and an empty
				// stream gives an empty string.
				builder.append(line + "\n");
			}
			result = builder.toString();
		} 
		catch (IOException e)
		{
		} 
		finally 
		{
			try 
			{
				anInputStream.close();
			} 
			catch (IOException e)
			{
				// a failed close discards the result
				return null;
			}
		}

		return result;
	}
	
	protected static final char[] m_hexArray = "0123456789ABCDEF".toCharArray();
}
