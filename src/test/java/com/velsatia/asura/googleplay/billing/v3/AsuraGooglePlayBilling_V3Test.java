/*
 * Robolectric tests of AsuraGooglePlayBilling_V3 against an InAppBillingService double that is
 * registered before each test. The double records each call as a string in calls, holds offered,
 * owned and listed items, and can be set to fail a named call for a number of attempts. Each test
 * builds an AsuraActivity from the launch intent and a new 1024-bit RSA key pair, and purchases
 * are JSON strings signed with the private key. Callbacks posted to the main looper run on idle(),
 * and results are read from InAppBillingService.calls, FuseAPI.registeredPurchases and the Engine
 * journal. stop() destroys the connection and resets the bridge's static flags and unconsumed list
 * by reflection, so nothing carries over to the next test.
 */
package com.velsatia.asura.googleplay.billing.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.fusepowered.fuseapi.FuseAPI;
import com.velsatia.asura.AsuraActivity;
import com.velsatia.asura.AsuraIAPSystem;
import com.velsatia.asura.engine.Engine;
import com.velsatia.asura.googleplay.billing.v3.util.IabHelper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AsuraGooglePlayBilling_V3Test
{
	/**
	 * Prefix of the engine calls that the bridge makes, such as onConnected().
	 */
	private static final String xBILLING = "AsuraGooglePlayBilling_V3.";
	private KeyPair m_xKeys;
	private Activity m_xActivity;

	@Before
	public void start() throws Exception
	{
		InAppBillingService.register();
		Intent xLaunch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		m_xActivity = Robolectric.buildActivity(AsuraActivity.class, xLaunch).create().start().resume().get();
		KeyPairGenerator xGenerator = KeyPairGenerator.getInstance("RSA");
		// Each test signs with its own 1024-bit key, so the purchase signatures verify only
		// against the key handed over in handKey().
		xGenerator.initialize(1024);
		m_xKeys = xGenerator.generateKeyPair();
	}

	@After
	public void stop()
	{
		AsuraGooglePlayBilling_V3.onDestroy();
		// These static flags would otherwise stay set after a test that ends mid-operation and
		// block the next test's purchase or restore.
		for (String xFlag : new String[] { "s_bIsPurchaseInProgress", "s_bIsRestoringTransactions", "s_bIsConsumingTransactions" })
		{
			ReflectionHelpers.setStaticField(AsuraGooglePlayBilling_V3.class, xFlag, false);
		}
		((List<?>) ReflectionHelpers.getStaticField(AsuraGooglePlayBilling_V3.class, "s_xUnconsumedPurchases")).clear();
		FuseAPI.registeredPurchases.clear();
		Engine.clear();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The engine hands over the test's own public key (the default is none). */
	private void handKey()
	{
		// The public key is passed as Base64 of its encoded form, without line wraps. Without this
		// call, verification of every purchase fails, as
		// paidPurchaseWithoutTheEnginesKeyFailsVerification expects.
		Engine.answer("AsuraGooglePlayAPI.getPublicKey", Base64.encodeToString(m_xKeys.getPublic().getEncoded(), Base64.NO_WRAP));
	}

	private static String purchase(String xSku)
	{
		// The same exact string is both offered and signed, so the signature covers these bytes.
		// The order id, token and purchase time 1700 are checked later in the Fuse registration.
		return "{\"orderId\":\"order-" + xSku + "\",\"productId\":\"" + xSku + "\",\"purchaseTime\":1700,\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"token-" + xSku + "\"}";
	}

	private static String sign(PrivateKey xKey, String xData) throws Exception
	{
		// Signs the UTF-8 bytes with SHA1withRSA and returns the signature as Base64 without line
		// wraps, matching how the key is passed.
		Signature xSigner = Signature.getInstance("SHA1withRSA");
		xSigner.initSign(xKey);
		xSigner.update(xData.getBytes("UTF-8"));
		return Base64.encodeToString(xSigner.sign(), Base64.NO_WRAP);
	}

	private static void connect()
	{
		AsuraGooglePlayBilling_V3.initialise();
		// Runs the queued setup callback; only after that does isConnected() report true.
		idle();
		assertTrue(AsuraGooglePlayBilling_V3.isConnected());
	}

	/** The store's purchase screen ends; the engine hands the result code back as it does. */
	private int buy(String xProductID)
	{
		AsuraGooglePlayBilling_V3.makePurchase(xProductID);
		// Ends the store's purchase screen on the test activity and returns its result code. The
		// activity is expected to pass request code 1001 and that code to the engine, and
		// handleActivityResult then takes it the way the engine would. idle() runs the follow-up
		// work, such as the consume.
		int iResult = InAppBillingService.finishPurchase(m_xActivity);
		assertTrue(Engine.called("AsuraLib.processActivityResult(1001, " + iResult + ")"));
		AsuraGooglePlayBilling_V3.handleActivityResult(iResult);
		idle();
		return iResult;
	}

	private static int count(String xPrefix)
	{
		int iCount = 0;
		for (String xCall : Engine.journal())
		{
			// Counts journal entries that start with the prefix, so one prefix matches a call with
			// any arguments.
			iCount += xCall.startsWith(xPrefix) ? 1 : 0;
		}
		return iCount;
	}

	@Test
	public void initialiseConnectsToTheStoreAndTellsTheEngine()
	{
		assertFalse(AsuraGooglePlayBilling_V3.isConnected());
		connect();
		assertTrue(Engine.called(xBILLING + "onConnected()"));
		// Initialise is expected to make exactly one store call: a check of in-app billing support
		// at version 3.
		assertEquals(Collections.singletonList("isBillingSupported(3, inapp)"), InAppBillingService.calls);
	}

	@Test
	public void unsupportedBillingLeavesItDisconnectedAndRefusesPurchases()
	{
		// isBillingSupported is made to fail once. The bridge then stays disconnected and refuses
		// a purchase without asking the store for a buy intent.
		InAppBillingService.fail("isBillingSupported", 3, 1);
		AsuraGooglePlayBilling_V3.initialise();
		idle();
		assertFalse(AsuraGooglePlayBilling_V3.isConnected());
		assertFalse(Engine.called(xBILLING + "onConnected()"));

		AsuraGooglePlayBilling_V3.makePurchase("gem_pack");
		assertFalse(AsuraGooglePlayBilling_V3.isPurchaseInProgress());
		assertFalse(InAppBillingService.calls.contains("getBuyIntent(gem_pack)"));
	}

	@Test
	public void verifiedPurchaseIsRecordedRegisteredAndConsumed() throws Exception
	{
		handKey();
		// Because the engine answers that the item is consumable, the verified purchase is
		// consumed right after it is registered with Fuse.
		Engine.answer("AsuraIAPSystem.isPurchaseConsumable", true);
		InAppBillingService.offer(purchase("gem_pack"), sign(m_xKeys.getPrivate(), purchase("gem_pack")));
		connect();

		// The request for "Gem_Pack" reaches the store as "gem_pack". Fuse receives the order id,
		// token and time from the JSON, and the consume leaves no operation in progress.
		assertEquals(Activity.RESULT_OK, buy("Gem_Pack"));
		assertTrue(InAppBillingService.calls.contains("getBuyIntent(gem_pack)"));
		assertEquals(1, FuseAPI.registeredPurchases.size());
		assertEquals("order-gem_pack", FuseAPI.registeredPurchases.get(0).orderId);
		assertEquals("token-gem_pack", FuseAPI.registeredPurchases.get(0).purchaseToken);
		assertEquals(1700, FuseAPI.registeredPurchases.get(0).purchaseTime);
		assertTrue(InAppBillingService.calls.contains("consumePurchase(token-gem_pack)"));
		assertFalse(AsuraGooglePlayBilling_V3.isOperationInProgress());

		AsuraIAPSystem.checkForNewPurchases();
		// The purchase is reported to the engine under the hash of the lower-case store id.
		assertTrue(Engine.called("AsuraIAPSystem.processItemPurchased(" + Engine.hash("gem_pack") + ")"));
		assertFalse(Engine.called("AsuraIAPSystem.processItemFailed("));
	}

	@Test
	public void unpaidPurchaseByDefaultIsACancelThatRecordsNothing()
	{
		connect();
		// With nothing offered, the purchase screen ends cancelled: no flag is left set, nothing
		// is reported to the engine and nothing is registered with Fuse.
		assertEquals(Activity.RESULT_CANCELED, buy("Gem_Pack"));
		assertFalse(AsuraGooglePlayBilling_V3.isPurchaseInProgress());

		AsuraIAPSystem.checkForNewPurchases();
		assertFalse(Engine.called("AsuraIAPSystem.processItemPurchased("));
		assertFalse(Engine.called("AsuraIAPSystem.processItemFailed("));
		assertTrue(FuseAPI.registeredPurchases.isEmpty());
	}

	@Test
	public void paidPurchaseWithoutTheEnginesKeyFailsVerification() throws Exception
	{
		InAppBillingService.offer(purchase("gem_pack"), sign(m_xKeys.getPrivate(), purchase("gem_pack")));
		connect();

		assertEquals(Activity.RESULT_OK, buy("Gem_Pack"));
		AsuraIAPSystem.checkForNewPurchases();
		assertFalse(Engine.called("AsuraIAPSystem.processItemPurchased("));
		// Without the engine's key, verification fails. The failure is reported under the hash of
		// the id as requested, "Gem_Pack", and nothing is registered or consumed.
		assertTrue(Engine.called("AsuraIAPSystem.processItemFailed(" + Engine.hash("Gem_Pack") + ")"));
		assertTrue(FuseAPI.registeredPurchases.isEmpty());
		assertFalse(InAppBillingService.calls.contains("consumePurchase(token-gem_pack)"));
	}

	@Test
	public void restoreReportsProductsAndVerifiedOwnedInBatchesRetryingErrors() throws Exception
	{
		handKey();
		// Lists 25 products whose store ids are the lower-case names. item_3 and item_22 are owned
		// with valid signatures, while item_5 is signed with an unrelated key, so it fails
		// verification and is not restored.
		String[] axProducts = new String[25];
		for (int i = 0; i < axProducts.length; i++)
		{
			axProducts[i] = "Item_" + i;
			InAppBillingService.list("item_" + i, "Title " + i, "Text " + i, i + ".99");
		}
		InAppBillingService.own(purchase("item_3"), sign(m_xKeys.getPrivate(), purchase("item_3")));
		InAppBillingService.own(purchase("item_22"), sign(m_xKeys.getPrivate(), purchase("item_22")));
		KeyPairGenerator xGenerator = KeyPairGenerator.getInstance("RSA");
		xGenerator.initialize(1024);
		InAppBillingService.own(purchase("item_5"), sign(xGenerator.generateKeyPair().getPrivate(), purchase("item_5")));
		// getPurchases fails with an error for its first two attempts, which the restore must
		// retry.
		InAppBillingService.fail("getPurchases", IabHelper.BILLING_RESPONSE_RESULT_ERROR, 2);
		connect();

		AsuraGooglePlayBilling_V3.restoreTransactions(true, axProducts);
		// The restore flag is set on the call and is cleared only after idle() has run the queued
		// work.
		assertTrue(AsuraGooglePlayBilling_V3.isRestoringTransactions());
		idle();

		assertFalse(AsuraGooglePlayBilling_V3.isRestoringTransactions());
		// The injected errors are retried, giving four getPurchases calls. Product details are
		// fetched in batches of at most 20, so the 25 products take one request of 20 and one of
		// 5. Each product is reported once, only the two verified purchases are restored, and
		// onTransactionsRestored comes last.
		assertEquals(4, Collections.frequency(InAppBillingService.calls, "getPurchases(inapp)"));
		assertEquals(1, Collections.frequency(InAppBillingService.calls, "getSkuDetails(20)"));
		assertEquals(1, Collections.frequency(InAppBillingService.calls, "getSkuDetails(5)"));
		assertEquals(25, count(xBILLING + "onProductDataReceived("));
		assertTrue(Engine.called(xBILLING + "onProductDataReceived(item_24, Title 24, Text 24, 24.99)"));
		assertTrue(Engine.called(xBILLING + "onPurchaseRestored(" + Engine.hash("item_3") + ")"));
		assertTrue(Engine.called(xBILLING + "onPurchaseRestored(" + Engine.hash("item_22") + ")"));
		assertEquals(2, count(xBILLING + "onPurchaseRestored("));
		List<String> axCalls = Engine.journal();
		assertEquals(xBILLING + "onTransactionsRestored()", axCalls.get(axCalls.size() - 1));
	}

	@Test
	public void failedConsumesArePendingAndRetriedOneForOne() throws Exception
	{
		handKey();
		Engine.answer("AsuraIAPSystem.isPurchaseConsumable", true);
		InAppBillingService.own(purchase("item_a"), sign(m_xKeys.getPrivate(), purchase("item_a")));
		InAppBillingService.own(purchase("item_b"), sign(m_xKeys.getPrivate(), purchase("item_b")));
		// With four failures set, each of the two consumes fails during the restore and again in
		// the first retry. Meanwhile both items stay in the "PNDG" list.
		InAppBillingService.fail("consumePurchase", IabHelper.BILLING_RESPONSE_RESULT_ERROR, 4);
		connect();

		AsuraGooglePlayBilling_V3.restoreTransactions(false, new String[] { "Item_A", "Item_B" });
		idle();
		assertTrue(AsuraIAPSystem.isItemInList("PNDG", "item_a"));
		assertTrue(AsuraIAPSystem.isItemInList("PNDG", "item_b"));
		assertFalse(AsuraGooglePlayBilling_V3.isOperationInProgress());
		AsuraGooglePlayBilling_V3.processOutstandingConsumes();	// each fails a second time
		idle();

		// The call log is cleared so the assertion below sees only this round's store calls.
		InAppBillingService.calls.clear();
		AsuraGooglePlayBilling_V3.processOutstandingConsumes();
		idle();
		// The third round sends one consume per item and removes both from "PNDG". A further round
		// makes no store call, so the log stays at two calls.
		assertEquals(Arrays.asList("consumePurchase(token-item_a)", "consumePurchase(token-item_b)"), InAppBillingService.calls);
		assertFalse(AsuraIAPSystem.isItemInList("PNDG", "item_a"));
		assertFalse(AsuraIAPSystem.isItemInList("PNDG", "item_b"));

		AsuraGooglePlayBilling_V3.processOutstandingConsumes();
		idle();
		assertEquals(2, InAppBillingService.calls.size());
	}

	@Test
	public void statusFlagsFollowThePurchaseAndDestroyAllowsANewConnection()
	{
		connect();
		AsuraGooglePlayBilling_V3.makePurchase("gem_pack");
		assertTrue(AsuraGooglePlayBilling_V3.isPurchaseInProgress());
		assertTrue(AsuraGooglePlayBilling_V3.isOperationInProgress());
		// While a purchase is in progress, a restore request is refused and the restoring flag
		// stays false.
		AsuraGooglePlayBilling_V3.restoreTransactions(false, new String[] { "gem_pack" });
		assertFalse(AsuraGooglePlayBilling_V3.isRestoringTransactions());
		AsuraGooglePlayBilling_V3.handleActivityResult(InAppBillingService.finishPurchase(m_xActivity));
		assertFalse(AsuraGooglePlayBilling_V3.isOperationInProgress());

		// onDestroy drops the connection, so the next connect() reports onConnected a second time
		// and the new purchase reaches the store again.
		AsuraGooglePlayBilling_V3.onDestroy();
		assertFalse(AsuraGooglePlayBilling_V3.isConnected());
		connect();
		assertEquals(2, count(xBILLING + "onConnected()"));
		AsuraGooglePlayBilling_V3.makePurchase("gem_pack");
		assertTrue(AsuraGooglePlayBilling_V3.isPurchaseInProgress());
		assertEquals(2, Collections.frequency(InAppBillingService.calls, "getBuyIntent(gem_pack)"));
	}
}
