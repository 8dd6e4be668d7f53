package com.garvarix.sdk.v3;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class GarvaRixDevice
{
	private static volatile GarvaRixDeviceState m_state = GarvaRixDeviceState.NONE;
	private static Context m_context;
	
    /**
     * Both values stay null until the background lookup succeeds.
     */
    private static String m_advertisingId;
    private static Boolean m_limitedAdTracking;
    
	public synchronized static boolean getDone()
	{
		// True once the lookup has finished, whether it succeeded or failed.
		return ((m_state!=GarvaRixDeviceState.NONE)&&(m_state!=GarvaRixDeviceState.BUSY));
	}
	
	public static synchronized boolean getAvailable()
	{
		return (m_state==GarvaRixDeviceState.SUCCESS);
	}
	
	public static synchronized GarvaRixDeviceState getState()
	{
		return m_state;
	}
    
	public static String getDeviceId()
	{
		return m_advertisingId;
	}

	/**
	 * False while the lookup is running, after any failure, and when the user limits ad tracking.
	 */
	public static boolean getAnalyticsAllowed()
	{
		// Unknown until the advertising id lookup has succeeded
		return m_limitedAdTracking != null && !m_limitedAdTracking;
	}

    protected static void init(Context aContext)
    {
    	// Fields are written here and on the worker thread without holding the class lock that the
    	// getters take; m_state is volatile and written last, so a reader that sees it done also
    	// sees the id and the tracking flag.
    	m_state = GarvaRixDeviceState.BUSY;
    	m_context = aContext;
    	
    	new Thread(new Runnable(){
    		
    		public void run()
    		{
    		   try
    		   {
    			   AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_context);
    			   // Context reference dropped once used so the thread does not hold it longer
    			   // than needed.
    			   m_context = null;
    	           m_advertisingId = adInfo.getId();
    	           m_limitedAdTracking = adInfo.isLimitAdTrackingEnabled();

    	           m_state = GarvaRixDeviceState.SUCCESS;
    	       }
    		   catch (IOException e)
    		   {
    			   // Each failure leaves the id and ad-tracking flag null, so analytics stays
    			   // disabled.
    			   m_state = GarvaRixDeviceState.IO_EXCEPTION;
    		   }
    		   catch (GooglePlayServicesNotAvailableException e)
    		   {
    			   m_state = GarvaRixDeviceState.NOT_AVAILABLE;
    		   }
    		   catch (GooglePlayServicesRepairableException e)
    		   {
    			   m_state = GarvaRixDeviceState.RECOVERABLE_ERROR;
    		   }
    		} 
    	}
    	).start();
    }
}
