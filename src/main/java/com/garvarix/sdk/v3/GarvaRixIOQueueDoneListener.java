/*
 * Tells whether sendQueue emptied the queue (true) or stopped early (false).
 */
package com.garvarix.sdk.v3;

interface GarvaRixIOQueueDoneListener
{	
	public void onQueueDone(boolean aSuccess);
}
