/*
 * Bridges Google Play in-app billing v3, through IabHelper, to the engine's native code and
 * AsuraIAPSystem, using only static state. initialise must succeed and set s_bIsConnected before
 * makePurchase or restoreTransactions will run, and onDestroy releases the helper. Only one
 * purchase, restore or consume runs at a time, guarded by isOperationInProgress and its three
 * flags. A restore lowercases the requested IDs, queries them in batches of 20 on the UI thread,
 * reports product details and restored purchases to native code, then consumes the consumable
 * ones. Purchases and consumes finish in listener callbacks that update AsuraIAPSystem, and failed
 * consumes are kept for processOutstandingConsumes to retry.
 */
package com.velsatia.asura.googleplay.billing.v3;

import android.content.Intent;

import com.fusepowered.fuseapi.FuseAPI;
import com.fusepowered.util.VerifiedPurchase;
import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraActivityWrapper;
import com.velsatia.asura.AsuraIAPSystem;
import com.velsatia.asura.AsuraLib;
import com.velsatia.asura.googleplay.AsuraGooglePlayAPI;
import com.velsatia.asura.googleplay.billing.v3.util.IabHelper;
import com.velsatia.asura.googleplay.billing.v3.util.IabResult;
import com.velsatia.asura.googleplay.billing.v3.util.Inventory;
import com.velsatia.asura.googleplay.billing.v3.util.Purchase;
import com.velsatia.asura.googleplay.billing.v3.util.SkuDetails;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AsuraGooglePlayBilling_V3 {
	
    /**
     * Set only by a successful IabHelper setup; makePurchase and restoreTransactions refuse to run
     * while it is false.
     */
    private static boolean s_bIsConnected = false;
    private static boolean s_bIsPurchaseInProgress = false;
    private static boolean s_bIsRestoringTransactions = false;
    /**
     * Product ID as passed to makePurchase, in its original case; it is hashed if the purchase
     * fails.
     */
    private static String s_xPendingPurchaseID = "";
    private static boolean s_bIsConsumingTransactions = false;
    private static IabHelper s_xIABHelper = null;
    
    /**
     * Lowercased SKUs of the current restore, replaced by each restoreTransactions call and read
     * in windows of iIAP_OFFSET_INCREMENT.
     */
    static LinkedList<String> s_xSKUList = new LinkedList<String>();
    
    private final static String xTEST_PURCHASE = "android.test.purchased";
    
    /**
     * Start of the next batch in s_xSKUList; batchRestoreTransactions advances it by 20 as soon as
     * the query is started, so during the callback it points past the batch just queried.
     */
    private static int s_iOffset = 0;
    private static final int iIAP_OFFSET_INCREMENT = 20;
    /**
     * Consecutive failed inventory queries; reset on success, on giving up, and at the start of
     * each restore.
     */
    private static int s_iRestoreRetryAttempt = 0;

    /**
     * Null until the first restoreTransactions call, which the inventory listener relies on before
     * adding to it.
     */
    private static LinkedList<Purchase> s_xPurchasesToConsume = null;
    /**
     * Purchases whose consumption failed, kept without duplicates until a later consume of them
     * succeeds.
     */
    private static LinkedList<Purchase> s_xUnconsumedPurchases = new LinkedList<Purchase>();
	
    /**
     * Handles one batch of a restore, then either requests the next batch (or a retry) or finishes
     * the restore.
     */
    private static IabHelper.QueryInventoryFinishedListener s_xGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	      
	      @Override
	      public void onQueryInventoryFinished( IabResult xResult , Inventory xInventory )
	      {
	          if( xResult.isSuccess() )
	          {
	              Iterator<String> xIterator = s_xSKUList.iterator();
	              while( xIterator.hasNext() )
	              {
	                  final String xSKU = xIterator.next();
	                  final String xAsuraProductID = fixSKUName( xSKU );
	                  // s_iOffset equals 20 only while handling the first batch (queried from 0,
	                  // then advanced), so owned purchases are examined once per restore, while
	                  // product details are read for every batch.
	                  if( s_iOffset == iIAP_OFFSET_INCREMENT )
	                  {
  	                  final Purchase xPurchase = xInventory.getPurchase( xSKU );
  	 
  	                  if( xPurchase != null )
  	                  {
  	                  	// Items already in the PNDG list are not reported again as restored, but
  	                  	// are still queued for consumption if consumable.
  	                  	if( !AsuraIAPSystem.isItemInList( "PNDG", xSKU ) )
  	                  	{
  	                  		Asura.OutputToDebugger.info( "  Restoring Purchase: " + xSKU );
  	                  		onPurchaseRestored( AsuraLib.getHashID( xAsuraProductID ) );
  	                  	}
  	                  	
  	                  	// Mark transactions for consuming if appropriate
  	                  	if( AsuraIAPSystem.isPurchaseConsumable( xAsuraProductID ) )
  	                  		s_xPurchasesToConsume.add( xPurchase );
  	                  }                		
	                  }
	                  
	                  final SkuDetails xDetails = xInventory.getSkuDetails( xSKU );
	                  if( xDetails != null )
	                      onProductDataReceived( xAsuraProductID,
	                                             xDetails.getTitle(),
	                                             xDetails.getDescription(),
	                                             xDetails.getPrice() );
	              }
	              
	              // Mark Test purchase as needing consumption
	              final Purchase xPurchase = xInventory.getPurchase( xTEST_PURCHASE );
	              // The test product is queued for consumption whenever it is owned, regardless of
	              // its consumable setting.
	              if( xPurchase != null )
	                   s_xPurchasesToConsume.add( xPurchase );
	              
	              s_iRestoreRetryAttempt = 0;
	          }
	          else
	          {
	        	    // Only a generic BILLING_RESPONSE_RESULT_ERROR is retried, up to 10 times in a
	        	    // row; e.g. a batch started at 20 left s_iOffset at 40, and stepping back 20
	        	    // re-queries that same batch. Other errors, or an 11th failure, log and skip
	        	    // the batch, because s_iOffset already points past it.
	        	    s_iRestoreRetryAttempt++;
	        	  
	              if( xResult.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ERROR && s_iRestoreRetryAttempt <= 10 )
	            	  s_iOffset = Math.max( 0, s_iOffset - iIAP_OFFSET_INCREMENT );  // Go back (or stay where we are) and retry
	              else
	              {
  	              Asura.OutputToDebugger.error( "    Failed to query inventory. Aborting... " + xResult );
                  s_iRestoreRetryAttempt = 0;	            	  
	              }
	          }
	          
	          // With 45 SKUs the batches are 0-20, 20-40 and 40-45; after the third, s_iOffset is
	          // 60, which ends the restore.
	          if( s_iOffset < s_xSKUList.size() )
	              batchRestoreTransactions();	// Process next batch (or retry)
	        	else
	        	{
	        		// Done with the restore
	        		s_bIsRestoringTransactions = false;
	        		// The restore flag is cleared first so that consumeTransactions passes its
	        		// isOperationInProgress check.
	        		consumeTransactions( s_xPurchasesToConsume );
	        		onTransactionsRestored();
	        	}
	      }
	};

	private static IabHelper.OnConsumeMultiFinishedListener s_xConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener()
	{
		public void onConsumeMultiFinished( List<Purchase> xPurchases , List<IabResult> xResults )
		{
			// Results are paired with purchases by position, so the helper must return one result
			// per purchase, in the same order.
			int iPurchaseIndex = 0;
			for( IabResult xResult : xResults )
			{
			  Purchase xPurchase = xPurchases.get( iPurchaseIndex );
			  handleConsumeResult( xPurchase, xResult );
				
				++iPurchaseIndex;
			}
		}
	};
	
	private static IabHelper.OnIabPurchaseFinishedListener s_xPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
	   public void onIabPurchaseFinished( IabResult xResult, Purchase xInfo )
	   {
	      // Cleared before anything else so that the consume started below is not blocked by
	      // isOperationInProgress.
	      s_bIsPurchaseInProgress = false;
         
         if( xResult.isSuccess() )
         {
            Asura.OutputToDebugger.info( "Purchase Success: " + xResult );
            // Lowercased to match the IDs AsuraIAPSystem uses and the test product name.
            String xAsuraProductID = fixSKUName( xInfo.getSku() );
       		   AsuraIAPSystem.addNewPurchase( xAsuraProductID );
         
            // Grab purchase data and register it with FuseAPI
            VerifiedPurchase xVerifiedPurchase = new VerifiedPurchase( Integer.toString( xInfo.getPurchaseState() ),
            															   xInfo.getToken(),
            															   xInfo.getSku(),
            															   xInfo.getOrderId(),
            															   xInfo.getPurchaseTime(),
            															   xInfo.getDeveloperPayload() );         
      		   FuseAPI.registerInAppPurchase( xVerifiedPurchase );
      		   
      		   // Consume the purchase if appropriate
      		   if( AsuraIAPSystem.isPurchaseConsumable( xAsuraProductID ) || xAsuraProductID.equals( xTEST_PURCHASE ) )
      		      consumeTransaction( xInfo );
         }
         else
         {
         	  Asura.OutputToDebugger.error( "Error during purchase: " + xResult );
         	  int iResponse = xResult.getResponse();         	  
         	  // Cancellations reported by the store or by the helper leave no failed-purchase
         	  // record.
         	  if( iResponse == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED || iResponse == IabHelper.IABHELPER_USER_CANCELLED ) 
         	  {
         	  	// User cancelled; not treated as a failed purchase
         	  }
         	  else
         	  {
         	  	// Hashes the original-case product ID saved by makePurchase, not the lowercased
         	  	// SKU.
         	  	AsuraIAPSystem.setFailedPurchaseID( AsuraLib.getHashID( s_xPendingPurchaseID ) );
         	  }
         }
	   }
	};
	
	private static IabHelper.OnConsumeFinishedListener s_xConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
	  public void onConsumeFinished( Purchase xPurchase, IabResult xResult )
	  {
	    handleConsumeResult( xPurchase, xResult );
      s_bIsConsumingTransactions = false;
	  }
	};

	/**
	 * Shared by single and multiple consumes. On success the SKU leaves the PNDG list and the
	 * retry list; on failure the purchase joins the retry list once and AsuraIAPSystem records the
	 * failed consume. A null purchase or result is ignored apart from clearing the consuming flag.
	 */
	private static void handleConsumeResult( Purchase xPurchase, IabResult xResult )
	{
    if( xPurchase != null && xResult != null )
    {
      String xProductID = xPurchase.getSku();

      Asura.OutputToDebugger.info( "  Consumed " + xProductID + ": " + (xResult.isSuccess() ? "Success" : "Fail") );

      if( xResult.isSuccess() )
      {
        AsuraIAPSystem.removeItemFromList( "PNDG", xProductID );

        // In case retries are pending, remove from list
        s_xUnconsumedPurchases.remove( xPurchase );
      }
      else
      {
        // Add to list and retry later
        if( !s_xUnconsumedPurchases.contains( xPurchase ) )
          s_xUnconsumedPurchases.add( xPurchase );
        AsuraIAPSystem.addFailedConsume( xProductID );
      }
    }

    s_bIsConsumingTransactions = false;
	}
	
	/**
	 * Retries every consume that failed earlier, or logs an error if another operation is running.
	 */
	public static void processOutstandingConsumes()
	{
	  consumeTransactions( s_xUnconsumedPurchases );
	}
	
	private static void consumeTransactions( LinkedList<Purchase> xPurchases )
	{
      if( !isOperationInProgress() )
      {
      	// An empty list starts nothing and leaves the consuming flag unset.
      	if( xPurchases.size() > 0 )
      	{
            s_bIsConsumingTransactions = true;
            // A copy is passed so that handleConsumeResult can add to or remove from
            // s_xUnconsumedPurchases while the helper works through the batch.
            s_xIABHelper.consumeAsync( new LinkedList<Purchase>( xPurchases ), s_xConsumeMultiFinishedListener );
      	}
      }
      else
          Asura.OutputToDebugger.error( "  Failed to Consume - Operation already in progress!" );
	}
	
	private static void consumeTransaction( Purchase xPurchase )
	{
    if( !isOperationInProgress() )
    {
      s_bIsConsumingTransactions = true;
      s_xIABHelper.consumeAsync( xPurchase, s_xConsumeFinishedListener );
    }
    else
        Asura.OutputToDebugger.error( "  Failed to Consume - Operation already in progress!" );
	}
	
	/**
	 * Creates the helper with the public key from native code and starts setup asynchronously;
	 * only a successful setup marks the connection and calls onConnected.
	 */
	public static void initialise()
	{
		if( s_bIsConnected )
		{
			Asura.OutputToDebugger.error( " Already connected to Google Billing." );
		}
		else
		{
			s_bIsConnected = false;
			
	    // Set up billing with the app's public key
	    s_xIABHelper = new IabHelper( Asura.getMainActivity(), AsuraGooglePlayAPI.getPublicKey() );
	    
	    s_xIABHelper.startSetup( new IabHelper.OnIabSetupFinishedListener()
	    {

				public void onIabSetupFinished( IabResult xResult )
				{
				  if( !xResult.isSuccess() )
					  Asura.OutputToDebugger.error( "  Failed to setup in-app Billing: " + xResult );
				  else
				  {
				    s_bIsConnected = true;
				    onConnected();
				  }
				}
		  });
		}
	}
	
	/**
	 * Forwards the purchase activity's result, using getAPIID() as the request code that
	 * launchPurchaseFlow was started with.
	 */
	public static void handleActivityResult( int iResultCode )
	{
		Intent xResultIntent = AsuraActivityWrapper.retrieveIntentForAPI( getAPIID() );
		if( s_xIABHelper != null )
		  s_xIABHelper.handleActivityResult( getAPIID(), iResultCode, xResultIntent );
	}
	
	/**
	 * Lowercases an ID, e.g. Gems_Pack becomes gems_pack, so store SKUs and engine IDs compare
	 * equal.
	 */
	private static String fixSKUName( String xSKU )
	{
		String xNewSKU = xSKU;
		xNewSKU              = xNewSKU.toLowerCase();
		return xNewSKU;
	}
	
	public static boolean isConnected()
	{
		return s_bIsConnected;
	}
	
	public static boolean isPurchaseInProgress()
	{
		return s_bIsPurchaseInProgress;
	}
	
	public static boolean isRestoringTransactions()
	{
		return s_bIsRestoringTransactions;
	}
	
	/**
	 * True while any purchase, restore or consume is pending; each of them refuses to start while
	 * this holds.
	 */
	public static boolean isOperationInProgress()
	{
		return s_bIsPurchaseInProgress || s_bIsRestoringTransactions || s_bIsConsumingTransactions;
	}
	
	/**
	 * After this, makePurchase and restoreTransactions log that the system is not initialised
	 * until initialise runs again.
	 */
	public static void onDestroy()
	{
		if( s_xIABHelper != null )
		{
			s_xIABHelper.dispose();
		}
		s_xIABHelper = null;
		s_bIsConnected = false;
	}
	
	/**
	 * Implemented in native code; the listeners call these to hand results back to the engine.
	 */
	private static native void    onTransactionsRestored();
	public static  native void    onProductDataReceived( String xProductID, String xTitle, String xDescription, String xPrice );
	private static native void    onConnected();
	public static  native void    onPurchaseRestored( int iHashID ); 
	private static native int     getAPIID();
	private static native String  getPurchaseErrorMessage();

	/**
	 * Only the lowercased SKU goes to the store, while the original ID is kept for failure
	 * reporting; the flow is launched on the UI thread and its result arrives in
	 * s_xPurchaseFinishedListener.
	 */
	public static void makePurchase( final String xProductID )
	{
		final String xSKU = fixSKUName( xProductID );
		Asura.OutputToDebugger.info( " Starting Purchase Sequence for: " + xSKU );
		if( s_xIABHelper != null & s_bIsConnected )
		{
			if( !isOperationInProgress() )
			{
			  // Set before posting the runnable so that a second call made before the flow
			  // launches is rejected.
			  s_bIsPurchaseInProgress = true; 
        s_xPendingPurchaseID = xProductID;
			  Asura.getMainActivity().runOnUiThread( new Runnable()
			  {
			  	public void run()
			  	{
			  	  s_xIABHelper.launchPurchaseFlow( Asura.getMainActivity(), xSKU, getAPIID(), s_xPurchaseFinishedListener );
			  	}
			  });
			}
			else
			    Asura.OutputToDebugger.error( "  Failed to Purchase - Operation already in progress!" );
		}
		else
		{			
			Asura.OutputToDebugger.error( "IAP system has not " + (s_xIABHelper == null ? "been initialised" : "connected!") );
		}
	}
	
	/**
	 * Resets the SKU list, consume queue, offset and retry count, then starts the first batch; the
	 * restore ends in s_xGotInventoryListener.
	 */
	public static void restoreTransactions( boolean bUserRequest, String [] axProductIDs )
	{
		if( s_xIABHelper != null & s_bIsConnected )
		{
			if( !isOperationInProgress() )
			{
		      s_bIsRestoringTransactions = true;

		  		Asura.OutputToDebugger.info( "Starting In-app Purchase Restore Sequence" );
		  		s_xSKUList = new LinkedList<String>();
		  		s_xPurchasesToConsume = new LinkedList<Purchase>();
		  		for( String s_xSKUs : axProductIDs )
		  		{
		  			final String xSKUToRestore = fixSKUName( s_xSKUs );
		  			s_xSKUList.add( xSKUToRestore );
		  		}

		   		s_iOffset = 0;
		   		s_iRestoreRetryAttempt = 0;
		  		batchRestoreTransactions();
			}
			else
			    Asura.OutputToDebugger.error( "  Failed to Restore - Operation already in progress!" );
		}
		else
		{
			Asura.OutputToDebugger.error( "IAP system has not " + (s_xIABHelper == null ? "been initialised" : "connected!") );
		}
	}
	
	/**
	 * Queries the next window of up to 20 SKUs, with product details, on the UI thread.
	 */
	private static void batchRestoreTransactions()
	{
        Asura.getMainActivity().runOnUiThread( new Runnable()
        {
        	public void run()
        	{
        		// Check for transactions
        		int iEnd = s_iOffset + Math.min( (s_xSKUList.size() - s_iOffset), iIAP_OFFSET_INCREMENT );
                List<String> xSubList = s_xSKUList.subList( s_iOffset, iEnd );

                s_xIABHelper.queryInventoryAsync( true, xSubList, s_xGotInventoryListener );
                // Advanced after starting the query; the listener reads this value to decide
                // whether more batches remain, and steps it back to retry.
                s_iOffset += iIAP_OFFSET_INCREMENT;
        	}
        });
	}
}
