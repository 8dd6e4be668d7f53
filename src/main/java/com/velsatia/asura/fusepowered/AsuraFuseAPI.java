/*
 * Connects the game to the FUSE service: it starts, suspends, resumes and ends the session,
 * forwards events, shows ads, notifications and the more-games page, and keeps game configuration
 * parameters in step with native code. startSession clears the connected flag. The flag becomes
 * true only after the session-start callback has run FuseAPI initialisation on the UI thread.
 * Configuration sent by the server is registered with native code and saved to a private file. At
 * startup the saved copy is loaded without waiting for the server. Flags that callbacks or
 * UI-thread runnables write and other threads read are volatile.
 */
package com.velsatia.asura.fusepowered;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;

import com.fusepowered.fuseactivities.FuseApiAdBrowser;
import com.fusepowered.fuseactivities.FuseApiMoregamesBrowser;
import com.fusepowered.fuseapi.FuseAPI;
import com.fusepowered.util.FuseAdCallback;
import com.fusepowered.util.FuseLoginError;
import com.velsatia.asura.Asura;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Set;

public class AsuraFuseAPI {
	private static volatile boolean s_bIsConnected = false;
	private static volatile boolean s_bShowingAd = false;
	/**
	 * A name in the app's private file storage, used by both saveGameConfiguration and
	 * loadGameConfiguration.
	 */
	private static String s_xConfigurationFilename = "fuseconfig.dat";
	
	public static final boolean isConnected() {
		return s_bIsConnected;
	}
	
	public static void startSession(String xAPIKey) {
		Asura.OutputToDebugger.info("Starting FUSE session");
		
		// isConnected reports false until the session-start callback of this new session has
		// completed initialisation.
		s_bIsConnected = false;
		
		//  Start a connection to FUSE
		FuseConnectionCallback startSessionCallback = new FuseConnectionCallback() {
			@Override
			public void sessionLoginError(FuseLoginError xError) {
				Asura.OutputToDebugger.error("Error connecting to FUSE servers: " + xError.getErrorCode());
				s_bIsConnected = false;
			}

			@Override
			public void sessionStartReceived() {
				Activity xMainActivity = Asura.getMainActivity();
				// Initialisation is posted to the UI thread, and the flag is set only after it
				// returns, so beginShowingAd cannot call displayAd before initialisation.
				xMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Context xAppContext = Asura.getAppContext();
						FuseAPI.initializeFuseAPI(xMainActivity, xAppContext);
						
						s_bIsConnected = true;
					}
				});
			}
			
			@Override
			public void gameConfigurationReceived() {
				//  Register the game configuration parameters and store them locally
				HashMap<String, String> xParameters = FuseAPI.getGameConfiguration();
				// Registration clears the old native parameters first; saving afterwards lets the
				// next launch register these values before the server replies.
				AsuraFuseAPI.registerGameConfigurationParameters(xParameters);
				AsuraFuseAPI.saveGameConfiguration(xParameters);
			}
		};
		
		// loadGameConfiguration runs straight after this call, so values saved on an earlier run
		// are registered without waiting for the connection.
		FuseAPI.startSession(xAPIKey,
							 Asura.getMainActivity(),
							 Asura.getAppContext(),
							 startSessionCallback);
		
		//  Try and load our locally stored game configuration parameters
		loadGameConfiguration();
	}
	
	public static void suspendSession() {
		FuseAPI.suspendSession();
	}
	
	public static void resumeSession() {
		FuseAPI.resumeSession(null);
	}
	
	public static void endSession() {
		FuseAPI.endSession();
	}
	
	public static void displayNotifications() {
		Asura.getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder xBuilder = new AlertDialog.Builder(Asura.getMainActivity());
				// The dialog builder is created on the UI thread with the main activity as its
				// context.
				FuseAPI.displayNotifications(xBuilder);
			}
		});
	}
	
	
	public static void displayMoreGames() {
		Asura.getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FuseAPI.displayMoreGames(new FuseApiMoregamesBrowser());				
			}
		});
	}

	//  FuseAPI.checkAdAvailable()
	static volatile boolean s_bResponseReceived = false;
	/**
	 * Shared between isAdAvailable, which waits on them, and the FuseAdCallback that answers on
	 * the UI thread.
	 */
	static volatile boolean s_bIsAdAvailable = false;
	
	/**
	 * Blocks the calling thread for up to about one second. Called on the UI thread, it would
	 * block that thread for the whole wait.
	 */
	public static boolean isAdAvailable() {
		// Both flags are reset before the check is posted, so the result from an earlier call does
		// not end this wait.
		s_bResponseReceived = false;
		s_bIsAdAvailable = false;
		
		Asura.getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FuseAPI.checkAdAvailable(new FuseAdCallback() {
					@Override
					public void adClicked() {
						// Any callback ends the wait, but only adAvailabilityResponse sets the
						// result; a response of another kind still returns false.
						s_bResponseReceived = true;
					}

					@Override
					public void adDisplayed() {
						s_bResponseReceived = true;
					}

					@Override
					public void adWillClose() {
						s_bResponseReceived = true;
					}
					
					@Override
					public void adAvailabilityResponse(int iAvailable, int iError) {
						// Only the value 1 counts as available; iError is not read, so an error
						// response reports unavailable.
						s_bIsAdAvailable = (iAvailable == 1);
						s_bResponseReceived = true;
					}
				});
			}
		});
		
		//  Wait for up to one second for a response from FUSE
		long liExpireTime = SystemClock.elapsedRealtime() + 1000;
		// Polls every 100 ms until a response arrives or the deadline passes. For example, a call
		// at 5000 ms elapsed time waits until 6000 ms at most and then returns false. Interrupts
		// are swallowed and the loop continues.
		while (!s_bResponseReceived && SystemClock.elapsedRealtime() < liExpireTime) {
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException xException) {}
		}
		
		return s_bIsAdAvailable;
	}
	
	/**
	 * Does nothing when not connected, so the showing flag is left unchanged.
	 */
	public static void beginShowingAd() {
		if (s_bIsConnected) {
			Activity xMainActivity = Asura.getMainActivity();
			// Set before the runnable is posted, so isShowingAd is already true when this method
			// returns.
			s_bShowingAd = true;
			
			xMainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FuseAPI.displayAd(new FuseApiAdBrowser(),
									  new FuseAdCallback() {
											@Override
											public void adDisplayed() {
											}
											@Override
											public void adClicked() {
												// A click clears the flag without calling
												// finishedShowingAd.
												s_bShowingAd = false;
											}
											@Override
											public void adWillClose() {
												// Native code is told first, and the flag is cleared
												// after it returns.
												finishedShowingAd();
												s_bShowingAd = false;
											}
									  });
				}
			});
		}
	}
	
	public static boolean isShowingAd() {
		return s_bShowingAd;
	}
	
	private native static void finishedShowingAd();
	
	public static void registerEvent(String xEvent) {
		FuseAPI.registerEvent(xEvent);
	}
	
	/**
	 * Runs on a new thread. The unpacked array is read as key, value pairs, so a trailing unpaired
	 * item is dropped; for example, a, 1, b gives {a=1}. For a repeated key, the last value wins.
	 */
	public static void registerEventWithParams(final String xEvent, final String axArgsArray) {
		new Thread(new Runnable() {
			public void run() {
				String[] axArgs = Asura.unpackMungedStringArray(axArgsArray);
				HashMap<String, String> xParameters = new HashMap<String, String>();
				String[] axPairArray = new String[2];
				
				int iPos = 0;
				for (String xCurrent : axArgs) {
					axPairArray[iPos++] = xCurrent;
					
					if (iPos == 2) {
						String key = axPairArray[0];
						String value = axPairArray[1];
						xParameters.put(key, value);
						iPos = 0;
					}
				}
				
				FuseAPI.registerEvent(xEvent, xParameters);
			}
		}).start();
	}
		
	public static void registerLevelUpEvent(int iLevel) {
		FuseAPI.registerLevel(iLevel);
	}
	
	public static void setSharingOfPersonalInfoEnabled(boolean bEnabled) {
		// Enabled sends 0 and disabled sends 1 to userOptOut.
		FuseAPI.userOptOut(bEnabled?0:1);
	}
	
	//-----------------------------------------------------------------
	//  Game Configuration management
	//-----------------------------------------------------------------

	private static native boolean registerGameConfigurationParameter(String xKey, String xValue);
	
	/**
	 * Returns true only when FUSE holds a non-empty value for the identifier. Any exception, such
	 * as one from a null value, gives false.
	 */
	public static boolean getGameConfigurationValue(String xIdentifier, String xValue) {
		boolean bFound = false;
		
		try {
			if (!FuseAPI.getGameConfigurationValue(xIdentifier).isEmpty()) {
				bFound = true;
			}
		}
		catch (Exception e) {
		}
		
		return bFound;
	}
	
	private native static void clearGameConfigurationParameters();
	
	public static void registerGameConfigurationParameters(HashMap<String, String> xParameters) {
		// Clearing first means keys missing from the new set do not stay in native code; a null or
		// empty map leaves it empty.
		clearGameConfigurationParameters();
		
		if (xParameters != null && xParameters.size() > 0) {
			Set<String> xKeySet = xParameters.keySet();
			Object[] axKeys = xKeySet.toArray();
			
			for(int i=0; i<axKeys.length; i++) {
			  String xKey = (String)axKeys[i];
			  String xValue = xParameters.get(xKey);
			  registerGameConfigurationParameter(xKey, xValue);
			}
		}
	}
	
	/**
	 * Returns true only when the map was written and both streams closed without an IOException.
	 */
	public static boolean saveGameConfiguration(HashMap<String, String> xParameters) {
		boolean bSaved = false;
		try {
			// Private app file, written with Java serialisation. On failure false is returned and
			// the old file may remain; the file is closed either way.
			FileOutputStream xFileStream = Asura.getAppContext().openFileOutput(s_xConfigurationFilename, Context.MODE_PRIVATE);
			try {
				ObjectOutputStream xObjectStream = new ObjectOutputStream(xFileStream);
				xObjectStream.writeObject(xParameters);
				xObjectStream.flush();
				xObjectStream.close();
			}
			finally {
				xFileStream.close();
			}
		    
		    bSaved = true;
		}
		catch (FileNotFoundException xException) {
			Asura.OutputToDebugger.error("FuseAPI: Game configuration save failed: file not found.");
			xException.printStackTrace();
		}
		catch (IOException xException) {
			Asura.OutputToDebugger.error("FuseAPI: Game configuration save failed: IOException.");
			xException.printStackTrace();
		}
		
		return bSaved;
	}
	
	/**
	 * Returns true only after the stored map has been read and registered. Until
	 * saveGameConfiguration has written the file, it is missing and the method returns false.
	 */
	public static boolean loadGameConfiguration() {
		boolean bLoaded = false;
		
		try {
			FileInputStream xFileStream = Asura.getAppContext().openFileInput(s_xConfigurationFilename);
			HashMap<String, String> xParameters = new HashMap<String, String>(); 

			try {
				// An unreadable file returns false; the file is closed either way.
				ObjectInputStream xObjectStream = new ObjectInputStream(xFileStream);
				xParameters = (HashMap<String, String>)xObjectStream.readObject();
			}
			catch (ClassNotFoundException xException) {
				//  Failed to load game configuration
				return false;
			}
			finally {
				xFileStream.close();
			}
			
			// Registration happens only after the file is closed, and only when the read
			// succeeded.
			registerGameConfigurationParameters(xParameters);
			
			bLoaded = true;
		}
		catch (FileNotFoundException xException) {
			Asura.OutputToDebugger.error("FuseAPI: Game configuration file not found.");
		}
		catch (IOException xException) {
			Asura.OutputToDebugger.error("FuseAPI: Game configuration file failed to load.");
		}
		
		return bLoaded;
	}
}
