/*
 * Keeps three persistent lists of product-ID hashes (purchased, revoked and pending consumes) as
 * comma-terminated strings in shared preferences, and hands them to native handlers. Purchases and
 * revocations are appended as they arrive; checkForNewPurchases later passes each stored hash to
 * native code and removes it once handled, so an entry stays until native processing succeeds. The
 * public methods that read or change the lists are synchronized on the class. One failed product
 * ID is held in memory and reported on the next check.
 */
package com.velsatia.asura;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AsuraIAPSystem
{
    private static final String xPURCHASED_KEY = "PCHD";
    private static final String xREVOKED_KEY = "RVKD";
    public static final String xPENDINGCONSUMES_KEY = "PNDG";
    private static final String xSEPARATOR = ",";
    /**
     * 0 means no failed purchase is waiting to be reported.
     */
    private static int s_iFailedProductID = 0;
    
    public interface ProductHandler
    {
    	public boolean handle( int iProductID );
    }
    
    /**
     * Does nothing, so the trace calls build strings but log nothing.
     */
    private static void info( String xString )
    {
    }
    
    public static void setFailedPurchaseID( int iFailedID )
    {
    	s_iFailedProductID = iFailedID;
    }
    
    public static synchronized void addNewPurchase( String xAsuraProductID )
    {
		info("Adding new purchase: " + xAsuraProductID );
    	storeUsingKey ( xPURCHASED_KEY, AsuraLib.getHashID(xAsuraProductID));
    }
    
    public static synchronized void addRevokedPurchase( String xAsuraProductID )
    {
		info("Revoking purchase: " + xAsuraProductID );
    	storeUsingKey ( xREVOKED_KEY, AsuraLib.getHashID(xAsuraProductID));
    }
    
    /**
     * Adds the hash only if it is not listed yet, unlike purchases and revocations, which can
     * repeat.
     */
    public static synchronized void addFailedConsume( String xProductID )
    {
		info("Adding new purchase: " + xProductID );
		
		if( isItemInList(xPENDINGCONSUMES_KEY, xProductID) == false )
		{
			storeUsingKey ( xPENDINGCONSUMES_KEY, AsuraLib.getHashID(xProductID));
		}
		else
		{
			info(" Already in list!");
		}
    }
    
    /**
     * Read-modify-write of the stored string; for example, "12," plus hash 34 becomes "12,34,".
     * The hash is appended as decimal text, the form that the lookup and parsing code expects,
     * although the trace prints hex.
     */
    private static void storeUsingKey( String xKey, int iProductHash )
    {
 	   	String xPurchaseString 	= getPurchasesForKey( xKey );
 	   
		info("  Adding id " + Integer.toHexString(iProductHash) +  " to '" + xPurchaseString + "'");
		
	   	xPurchaseString += iProductHash + xSEPARATOR; 
		info("  Writing new purchase list '" + xPurchaseString + "' to " + xKey );
	   
	   	storePurchasesForKey( xKey, xPurchaseString );
    }
    
    /**
     * Returned exactly as stored; a missing key gives "".
     */
    private static String getPurchasesForKey( String xKey )
    {
 	   	String xEncryptedString 	= AsuraSharedPreferences.getStringValue( xKey, "" );
	   	String xDecryptedString 	= xEncryptedString;
	   	
  	   	return xDecryptedString;
    }
    
    private static void storePurchasesForKey( String xKey, String xPurchaseString )
    {
	   	String xEncryptedString 	= xPurchaseString; 
	   	AsuraSharedPreferences.setStringValue( xKey, xEncryptedString );
    }
    
    public static synchronized void checkForNewPurchases()
    {
    	checkKeyForNewItems( xPURCHASED_KEY, new ProductHandler()
		{
			@Override
			public boolean handle(int iProductID)
			{
				return processItemPurchased(iProductID); 
			}	
		});

    	checkKeyForNewItems( xREVOKED_KEY, new ProductHandler()
		{
			@Override
			public boolean handle(int iProductID)
			{
				return processItemRevoked(iProductID);
			}	
		});

		// Reported after both lists and cleared whatever the native call does.
		if( s_iFailedProductID != 0 )
		{
			processItemFailed(s_iFailedProductID);
			s_iFailedProductID = 0;
		}
    }
    
    public static synchronized void removeItemFromList( String xKey, String xItem )
    {

    	String xPurchaseString 	= getPurchasesForKey(xKey);
    	int iItemHash = AsuraLib.getHashID(xItem);
    	
		info("  Removing item " + xItem + " [#" 
				+Integer.toString(iItemHash) + "]from list " + xKey + ":[" + xPurchaseString + "]");
		
		// split drops trailing empty strings, so "12,34," gives ["12","34"]; remove takes out only
		// the first matching entry.
		LinkedList<String> xItemList = new LinkedList<String>(Arrays.asList(xPurchaseString.split(xSEPARATOR)));
		if( xItemList.remove(Integer.toString(iItemHash)) == true )
		{
			info( "    Removed! " );
			writeUpdatedList(xItemList, xKey);
		}
		else
		{
			info("    Not Removed! ");
		}
    }
    
    public static synchronized boolean isItemInList( String xKey, String xItem )
    {
    	boolean bInList = false;
    	
     	String xPurchaseString 	= getPurchasesForKey(xKey);
 	   
    	int iItemHash = AsuraLib.getHashID(xItem);
    	
		info("Checking list " + xKey + ":[" + xPurchaseString + "] for item " + xItem + " [#" 
				+Integer.toString(iItemHash) + "]");
		
		// Compares the decimal text of the hash against each stored entry.
		bInList = Arrays.asList(xPurchaseString.split(xSEPARATOR)).contains(Integer.toString(iItemHash));
		
		return bInList;
    }
    
    private static synchronized void checkKeyForNewItems( String xKey, ProductHandler xHandler )
    {
     	String xPurchaseString 	= getPurchasesForKey( xKey );
 	   
     	// Skipped because "".split(",") gives [""], which cannot be parsed as an integer.
     	if( xPurchaseString.isEmpty() == false )
     	{
    		LinkedList<String> xItemList = new LinkedList<String>(Arrays.asList(xPurchaseString.split(xSEPARATOR)));
    		Iterator<String> xIt = xItemList.iterator();
 	   
    		info(xItemList.size() + " new products found in " + xKey + ": " + xPurchaseString );
    		
    		while( xIt.hasNext() )
    		{
    			String xHashID = xIt.next();
    			final Integer iHashID = new Integer(xHashID);
    			
    			info("  Processing purchase " + Integer.toHexString(iHashID) );
 			   
    			// Each handled item is removed through the iterator and the list is rewritten at
    			// once, so earlier successes persist; failed items stay for the next check.
    			if( xHandler.handle(iHashID) == true )
    			{
    				info("    Success! Updating list.");
    				xIt.remove();
        			writeUpdatedList( xItemList, xKey );
    			}
    			else
    			{
    				info("    Failed");
    			}
 		   }
     	}
    }
    
    /**
     * Rebuilds the list in the comma-terminated format that storeUsingKey uses; an empty list
     * stores "".
     */
    private static void writeUpdatedList( List<String> xItemList, String xKey )
    {    	
 	   String xPurchases = "";
 	   
 	   for( String xID : xItemList )
 	   {
 		   xPurchases += xID;
 		   xPurchases += xSEPARATOR;
		}
 		
	   info("  Done! Writing Updated item list: " + xPurchases + " to " + xKey );
	   storePurchasesForKey( xKey, xPurchases );
    }

    private static native void processItemFailed( int iFailedID );
    private static native boolean processItemPurchased( int iProductID );
    private static native boolean processItemRevoked( int iProductID );
    public static native boolean isPurchaseConsumable( String xProductID );
    
    
}
