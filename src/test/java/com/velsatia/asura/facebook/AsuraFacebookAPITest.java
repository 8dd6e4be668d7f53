/*
 * Exercises AsuraFacebookAPI inside a Robolectric AsuraActivity against a FacebookServer that
 * holds users, graph objects and edges, and serves the login and dialog pages. Each test starts
 * the server with Ann, launches the activity and makes the Engine's startup calls; teardown clears
 * the SDK session and token cache, stops the server and empties the Engine journal. A session is
 * either opened directly from a token or left in the SDK cache for the code to find. Login screens
 * and web dialogs are played by hand. The started LoginActivity is built from its intent, each
 * dialog is answered by fetching its page from the server, and the screen's result is routed back
 * through the activity and onActivityResult. Outcomes are read from the Engine journal, waiting
 * with until, which idles the main looper between checks.
 */
package com.velsatia.asura.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.velsatia.asura.AsuraActivity;
import com.velsatia.asura.engine.Engine;
import com.velsatia.asura.facebookserver.FacebookServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AsuraFacebookAPITest
{
	private FacebookServer m_xServer;
	private ActivityController<AsuraActivity> m_xController;
	private AsuraActivity m_xActivity;

	@Before
	public void startApp() throws Exception
	{
		m_xServer = FacebookServer.start();
		// Ann, user 5, is known by token-ann. signInOnLoginPage makes the server's login page sign
		// in as user 5, so a login completed through the screen yields Ann.
		m_xServer.addUser("token-ann", "5", "Ann");
		m_xServer.signInOnLoginPage("5");
		// granted on install on a device; the login screen checks it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		Intent xLaunch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		m_xController = Robolectric.buildActivity(AsuraActivity.class, xLaunch).create().start().resume();
		m_xActivity = m_xController.get();
		// the engine's calls on start
		AsuraFacebookAPI.init();
		AsuraFacebookAPI.onCreate();
		AsuraFacebookAPI.onResume();
	}

	@After
	public void stopApp()
	{
		// the SDK keeps its token cache in the first test's context: sign out of it
		if (Session.getActiveSession() != null)
		{
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		// Clearing the active session as well keeps the next test from starting signed in.
		Session.setActiveSession(null);
		m_xServer.stop();
		Engine.clear();
	}

	/** The user signed in on this device before: the SDK keeps the token in its cache. */
	private void signedInBefore(String... axPermissions)
	{
		// Opens a session without making it active, so retrieveLogin or login(false) can find only
		// the cached token.
		new Session(m_xActivity).open(token(axPermissions), null);
	}

	/** An open session made from a token, as the active one. */
	private void signIn(String... axPermissions)
	{
		// Makes the session active at once, with no login screen, so the code under test sees a
		// signed-in user.
		Session.openActiveSessionWithAccessToken(m_xActivity, token(axPermissions), null);
	}

	private static AccessToken token(String... axPermissions)
	{
		// Tokens built here are token-ann, with null for both dates, a web-view source and the
		// given permissions.
		return AccessToken.createFromExistingAccessToken("token-ann", null, null, AccessTokenSource.WEB_VIEW, Arrays.asList(axPermissions));
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	private static void until(BooleanSupplier xCondition) throws InterruptedException
	{
		// At most 1000 rounds of 10 ms. Each round runs what is queued on the main looper, and the
		// loop returns without complaint on timeout so that the caller's assertion reports the
		// failure.
		for (int i = 0; i < 1000 && !xCondition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Until the engine gets a call starting with this text. */
	private static void await(final String xPrefix) throws InterruptedException
	{
		until(() -> Engine.called(xPrefix));
		// The message carries the whole journal, to show what arrived instead.
		assertTrue(xPrefix + " in " + Engine.journal(), Engine.called(xPrefix));
	}

	/** Until the engine has this many results. */
	private static void awaitResults(final int iCount) throws InterruptedException
	{
		until(() -> results().size() >= iCount);
		// Waits for at least the count but asserts exactly that count, so an extra result also
		// fails.
		assertEquals(Engine.journal().toString(), iCount, results().size());
	}

	private static void awaitToast(final String xText) throws InterruptedException
	{
		until(() -> xText.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(xText, ShadowToast.getTextOfLatestToast());
	}

	/** The engine's result calls, in order. */
	private static List<String> results()
	{
		List<String> axResults = new ArrayList<String>();
		for (String xCall : Engine.journal())
		{
			if (xCall.startsWith("AsuraFacebookAPI.onResult("))
			{
				axResults.add(xCall);
			}
		}
		return axResults;
	}

	/** The user closes the login screen the SDK started. */
	private void cancelLogin() throws Exception
	{
		finishLogin(false);
	}

	/** The user, signed in on the server's login page, grants what the login screen asks for. */
	private void completeLogin() throws Exception
	{
		finishLogin(true);
	}

	/** Runs the login screen the SDK started and its web dialog; the engine hands the screen's result on. */
	private void finishLogin(boolean bGrant) throws Exception
	{
		// The activity must have started the login screen for a result, with request code 64206,
		// the first ID registered at setup.
		ShadowActivity.IntentForResult xLogin = shadowOf(m_xActivity).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), xLogin.intent.getComponent().getClassName());
		assertEquals(64206, xLogin.requestCode);
		ActivityController<LoginActivity> xScreen = Robolectric.buildActivity(LoginActivity.class, xLogin.intent);
		// The screen is built from the very intent the activity sent, and is given the app's own
		// package as its caller before it is created.
		shadowOf(xScreen.get()).setCallingPackage(m_xActivity.getPackageName());
		xScreen.create().start().resume();
		if (bGrant)
		{
			completeDialog();
		}
		else
		{
			ShadowDialog.getLatestDialog().cancel();
		}
		// The result code is read once the screen is finishing: RESULT_OK after a grant,
		// RESULT_CANCELED after a cancel.
		until(() -> xScreen.get().isFinishing());
		int iResult = shadowOf(xScreen.get()).getResultCode();
		assertEquals(bGrant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, iResult);
		// Delivering the result to the activity must make it report processActivityResult to the
		// Engine. The test then makes the onActivityResult call that the Engine makes in turn.
		shadowOf(m_xActivity).receiveResult(xLogin.intent, iResult, shadowOf(xScreen.get()).getResultIntent());
		assertTrue(Engine.called("AsuraLib.processActivityResult(64206, " + iResult + ")"));
		AsuraFacebookAPI.onActivityResult(64206, iResult);
	}

	/** The engine's last calls are a new login of Ann, with this token. */
	private static void assertNewLogin(String xToken) throws InterruptedException
	{
		await("AsuraFacebookAPI.onResult(");
		List<String> axCalls = Engine.journal();
		// The last four calls must be exactly these, in this order: new login, user id 5, the
		// token, then success.
		assertEquals(Arrays.asList("AsuraFacebookAPI.onNewLogin()", "AsuraFacebookAPI.setCurrentUserID(5)", "AsuraFacebookAPI.setCurrentUserAccessToken(" + xToken + ")",
			"AsuraFacebookAPI.onResult(true)"), axCalls.subList(axCalls.size() - 4, axCalls.size()));
		assertTrue(AsuraFacebookAPI.isLoggedIn());
	}

	/** Plays the web view of the dialog shown: loads its page from the server and hands the answer back. */
	private static void completeDialog() throws Exception
	{
		// Runs queued work so the dialog and its web view exist before the search.
		shadowOf(Looper.getMainLooper()).idle();
		WebView xWebView = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// the dialog's address names the server's place in its authority, which comes encoded
		Uri xAddress = Uri.parse(shadowOf(xWebView).getLastLoadedUrl());
		// The page is fetched directly over https, keeping the encoded path and query as given,
		// instead of being loaded in the web view.
		HttpURLConnection xPage = (HttpURLConnection) new URL("https://" + xAddress.getAuthority() + xAddress.getEncodedPath() + "?" + xAddress.getEncodedQuery()).openConnection();
		// Redirects are not followed. The Location of the 302 is handed to the web view's client
		// as if the web view were navigating there.
		xPage.setInstanceFollowRedirects(false);
		assertEquals(302, xPage.getResponseCode());
		shadowOf(xWebView).getWebViewClient().shouldOverrideUrlLoading(xWebView, xPage.getHeaderField("Location"));
	}

	private static WebView findWebView(View xView)
	{
		// Searches depth-first and returns the first WebView found, or null when the tree has
		// none. The instanceof test in the loop condition keeps plain views from being cast.
		if (xView instanceof WebView)
		{
			return (WebView) xView;
		}
		for (int i = 0; xView instanceof ViewGroup && i < ((ViewGroup) xView).getChildCount(); i++)
		{
			WebView xFound = findWebView(((ViewGroup) xView).getChildAt(i));
			if (xFound != null)
			{
				return xFound;
			}
		}
		return null;
	}

	@Test
	public void setupRegistersRequestCodesAndSessionOutlivesTheActivity() throws Exception
	{
		// Setup's startup calls end by registering two request codes, 64206 then 64207, so they
		// are the last two journal entries.
		assertEquals(Arrays.asList("AsuraFacebookAPI.registerID(64206)", "AsuraFacebookAPI.registerID(64207)"), Engine.journal().subList(Engine.journal().size() - 2, Engine.journal().size()));
		signIn();
		Bundle xOut = new Bundle();
		// The activity's state and the API's state go into the same bundle, which must not be
		// empty afterwards.
		m_xController.saveInstanceState(xOut);
		AsuraFacebookAPI.onSaveInstanceState(xOut);
		AsuraFacebookAPI.onPause();
		AsuraFacebookAPI.onDestroy();
		assertFalse(xOut.isEmpty());

		// a new activity, made from the saved state, gets the session back
		Session.setActiveSession(null);
		Robolectric.buildActivity(AsuraActivity.class).create(xOut);
		AsuraFacebookAPI.onCreate();
		AsuraFacebookAPI.onResume();
		assertTrue(AsuraFacebookAPI.isLoggedIn());
		assertEquals("token-ann", Session.getActiveSession().getAccessToken());
	}

	@Test
	public void loginWithoutUiSetsTheUserThenLogoutClearsIt() throws Exception
	{
		signedInBefore();
		// retrieveLogin finds the cached token without any login screen and reports a new login
		// with it.
		assertTrue(AsuraFacebookAPI.retrieveLogin());
		assertNewLogin("token-ann");

		AsuraFacebookAPI.logout();
		assertFalse(AsuraFacebookAPI.isLoggedIn());
		// Logout sets the user id and token to empty, and afterwards there is no login to
		// retrieve.
		assertTrue(Engine.called("AsuraFacebookAPI.setCurrentUserID()"));
		assertTrue(Engine.called("AsuraFacebookAPI.setCurrentUserAccessToken()"));
		assertFalse(AsuraFacebookAPI.retrieveLogin());
	}

	@Test
	public void loginWithUiShowsTheLoginScreenAndReportsItsCancel() throws Exception
	{
		// The login screen is started only once the main looper runs, and the user is not logged
		// in before it completes.
		AsuraFacebookAPI.login();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AsuraFacebookAPI.isLoggedIn());
		cancelLogin();
		await("AsuraFacebookAPI.onResult(");
		// A cancelled login gives one failed result and no onNewLogin.
		assertEquals(Arrays.asList("AsuraFacebookAPI.onResult(false)"), results());
		assertFalse(Engine.called("AsuraFacebookAPI.onNewLogin"));
	}

	@Test
	public void loginWithUiSignsInThroughTheLoginScreen() throws Exception
	{
		AsuraFacebookAPI.login();
		shadowOf(Looper.getMainLooper()).idle();
		completeLogin();
		// the token the login page granted: the server knows Ann by it
		assertFalse(Session.getActiveSession().getAccessToken().equals("token-ann"));
		assertNewLogin(Session.getActiveSession().getAccessToken());
	}

	@Test
	public void shareLinkWaitsWhileTheLoginScreenIsUp() throws Exception
	{
		// While logged out, shareLink first opens the login screen. No result arrives while it is
		// up, and cancelling it fails the share once.
		AsuraFacebookAPI.shareLink("http://game/link", "Name", "Text", "Caption", "http://game/art.png");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new ArrayList<String>(), results());
		cancelLogin();
		await("AsuraFacebookAPI.onResult(");
		assertEquals(Arrays.asList("AsuraFacebookAPI.onResult(false)"), results());
	}

	@Test
	public void requestsQueuedWhileLoggedOutArriveOnLoginWithMissingFieldsEmpty() throws Exception
	{
		// Request 71 has all its fields; 72 lacks title, sender and data, which reach the Engine
		// as empty strings.
		m_xServer.addObject(new JSONObject("{id:'71',title:'Gift',message:'Take this',data:'gold',from:{id:'6',name:'Bob'},to:{id:'5'},application:{id:'1000'}}"));
		m_xServer.addObject(new JSONObject("{id:'72',message:'Hello',to:{id:'5'},application:{id:'1000'}}"));
		// Request ids are accepted while logged out, but nothing is delivered until a login; a
		// null list is refused.
		assertTrue(AsuraFacebookAPI.handleRequests("71,72"));
		assertFalse(AsuraFacebookAPI.handleRequests(null));
		assertFalse(Engine.called("AsuraFacebookAPI.onRequestReceived"));

		signedInBefore();
		// login(false) uses the cached token, after which both queued requests are fetched and
		// delivered. Each is awaited separately, so the test does not rely on their order.
		AsuraFacebookAPI.login(false);
		await("AsuraFacebookAPI.onRequestReceived(, Hello");
		await("AsuraFacebookAPI.onRequestReceived(Gift");
		assertTrue(Engine.journal().contains("AsuraFacebookAPI.onRequestReceived(Gift, Take this, Bob, gold)"));
		assertTrue(Engine.journal().contains("AsuraFacebookAPI.onRequestReceived(, Hello, , )"));

		// Polling lists both requests. Each entry carries the message, sender id, request id and
		// data, with the missing fields empty.
		AsuraFacebookAPI.pollForRequests();
		awaitResults(2);
		assertTrue(Engine.journal().contains("AsuraFacebookAPI.onRequestListEntryReceived(Take this, 6, 71, gold)"));
		assertTrue(Engine.journal().contains("AsuraFacebookAPI.onRequestListEntryReceived(Hello, , 72, )"));
	}

	@Test
	public void deletingARequestSignalsWhetherTheServerHadIt() throws Exception
	{
		m_xServer.addObject(new JSONObject("{id:'71',message:'Take this',to:{id:'5'},application:{id:'1000'}}"));
		signIn();
		// The first delete removes 71 from the server and succeeds; the second finds nothing and
		// fails.
		AsuraFacebookAPI.deleteRequestSignallingResult("71");
		awaitResults(1);
		assertEquals(null, m_xServer.object("71"));
		AsuraFacebookAPI.deleteRequestSignallingResult("71");
		awaitResults(2);
		assertEquals(Arrays.asList("AsuraFacebookAPI.onResult(true)", "AsuraFacebookAPI.onResult(false)"), results());
	}

	@Test
	public void permissionsAndLikes() throws Exception
	{
		m_xServer.edge("5", "likes").put(new JSONObject("{id:'300',name:'Game page'}"));
		signIn("user_likes");
		// user_likes alone satisfies hasPermissions(1) but not hasPermissions(3).
		assertTrue(AsuraFacebookAPI.hasPermissions(1));
		assertFalse(AsuraFacebookAPI.hasPermissions(3));

		// Page 300 is among Ann's likes and 301 is not. Each answer is awaited before the next
		// call, so the results keep their order.
		AsuraFacebookAPI.doesLike("300");
		awaitResults(1);
		AsuraFacebookAPI.doesLike("301");
		awaitResults(2);
		// This permission is already held, so the request succeeds at once without a login screen.
		AsuraFacebookAPI.requestPermissions(1);
		assertEquals(Arrays.asList("AsuraFacebookAPI.onResult(true)", "AsuraFacebookAPI.onResult(false)", "AsuraFacebookAPI.onResult(true)"), results());

		// read and publish together go to the login screen as one publish request
		AsuraFacebookAPI.requestPermissions(3);
		cancelLogin();
		awaitResults(4);
		assertEquals("AsuraFacebookAPI.onResult(false)", results().get(3));
		// A cancelled permission request gives one failed result and no onNewPermissions.
		assertFalse(Engine.called("AsuraFacebookAPI.onNewPermissions"));
	}

	@Test
	public void grantedPermissionsReachTheEngine() throws Exception
	{
		signIn();
		// the SDK posts the sign-in's state change: the app has seen it before the engine asks
		shadowOf(Looper.getMainLooper()).idle();
		// With no permissions, asking for 3 opens the login screen. Granting it reports
		// onNewPermissions right before success.
		AsuraFacebookAPI.requestPermissions(3);
		completeLogin();
		awaitResults(1);
		List<String> axCalls = Engine.journal();
		assertEquals(Arrays.asList("AsuraFacebookAPI.onNewPermissions()", "AsuraFacebookAPI.onResult(true)"), axCalls.subList(axCalls.size() - 2, axCalls.size()));
		assertTrue(AsuraFacebookAPI.hasPermissions(3));
	}

	@Test
	public void doesLikeAsksForLikesOnTheLoginScreenFirst() throws Exception
	{
		m_xServer.edge("5", "likes").put(new JSONObject("{id:'300',name:'Game page'}"));
		signIn();
		shadowOf(Looper.getMainLooper()).idle();
		// Without user_likes, doesLike first opens the login screen. Once that is granted it
		// answers for page 300, and permission 1 is then held.
		AsuraFacebookAPI.doesLike("300");
		completeLogin();
		awaitResults(1);
		assertEquals(Arrays.asList("AsuraFacebookAPI.onResult(true)"), results());
		assertTrue(AsuraFacebookAPI.hasPermissions(1));
	}

	@Test
	public void sharingReachesTheServer() throws Exception
	{
		// No Facebook app is installed at this point, and Open Graph sharing is reported
		// unsupported; the share dialog test installs one and gets true.
		assertFalse(AsuraFacebookAPI.isOpenGraphSupported());
		signIn("publish_actions");
		// With publish_actions, the story is posted to Ann's appns:eat edge, holding the object
		// URL under the type name dish.
		AsuraFacebookAPI.postStory("http://game/dish", "dish", "appns:eat");
		awaitResults(1);
		assertEquals("http://game/dish", m_xServer.edge("5", "appns:eat").getJSONObject(0).getString("dish"));

		AsuraFacebookAPI.shareLink("http://game/link", "Name", "Text", "Caption", "http://game/art.png");
		// The link share goes through a web dialog answered from the server, which adds the post
		// to Ann's feed.
		completeDialog();
		JSONObject xPost = m_xServer.edge("5", "feed").getJSONObject(0);
		assertEquals("http://game/link", xPost.getString("link"));
		assertEquals("http://game/art.png", xPost.getString("picture"));

		AsuraFacebookAPI.request("Gift", "Take this", "6;gold");
		completeDialog();
		assertEquals(Arrays.asList("AsuraFacebookAPI.onResult(true)", "AsuraFacebookAPI.onResult(true)", "AsuraFacebookAPI.onResult(true)"), results());
		// Bob, user 6, then signs in with his own token and polls, and finds a request from user
		// 5.
		m_xServer.addUser("token-bob", "6", "Bob");
		AccessToken xBob = AccessToken.createFromExistingAccessToken("token-bob", null, null, AccessTokenSource.WEB_VIEW, null);
		Session.openActiveSessionWithAccessToken(m_xActivity, xBob, null);
		AsuraFacebookAPI.pollForRequests();
		await("AsuraFacebookAPI.onRequestListEntryReceived(Take this, 5, ");
	}

	/** The Facebook app on an emulator build (whose signature the SDK then takes as it is), with its platform versions. */
	private void installFacebookApp() throws Exception
	{
		ShadowBuild.setBrand("generic");
		m_xActivity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		PackageInfo xApp = new PackageInfo();
		xApp.packageName = "com.facebook.katana";
		// A package with one signature, plus a Platform activity that answers the platform action
		// in the default category, so an intent for it resolves.
		xApp.signatures = new Signature[] { new Signature("00") };
		shadowOf(m_xActivity.getPackageManager()).installPackage(xApp);
		ComponentName xPlatform = new ComponentName("com.facebook.katana", "com.facebook.katana.Platform");
		shadowOf(m_xActivity.getPackageManager()).addActivityIfNotPresent(xPlatform);
		IntentFilter xFilter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
		xFilter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(m_xActivity.getPackageManager()).addIntentFilterForActivity(xPlatform, xFilter);
		ShadowContentResolver.registerProviderInternal("com.facebook.katana.provider.PlatformProvider", new ContentProvider()
		{
			public boolean onCreate() { return true; }
			public Cursor query(Uri xUri, String[] axColumns, String xSelection, String[] axArgs, String xOrder)
			{
				MatrixCursor xVersions = new MatrixCursor(new String[] { "version" });
				// The provider ignores the query's arguments and returns the same list of version
				// rows on each call.
				for (int iVersion : new int[] { 20121101, 20130502, 20130618, 20131107, 20140204, 20140324, 20140701, 20141001, 20141028, 20141107, 20141218 })
				{
					xVersions.addRow(new Object[] { iVersion });
				}
				return xVersions;
			}
			public String getType(Uri xUri) { return null; }
			public Uri insert(Uri xUri, ContentValues xValues) { return null; }
			public int delete(Uri xUri, String xSelection, String[] axArgs) { return 0; }
			public int update(Uri xUri, ContentValues xValues, String xSelection, String[] axArgs) { return 0; }
		});
	}

	@Test
	public void shareDialogResultReachesTheEngineByItsGesture() throws Exception
	{
		installFacebookApp();
		assertTrue(AsuraFacebookAPI.isOpenGraphSupported());
		// Both passes end with RESULT_OK and differ only in the completionGesture in the result
		// extras: post gives success and cancel gives failure.
		for (String xGesture : new String[] { "post", "cancel" })
		{
			AsuraFacebookAPI.share("http://game/dish", "dish", "appns:eat");
			ShadowActivity.IntentForResult xShare = shadowOf(m_xActivity).getNextStartedActivityForResult();
			// Share dialogs use 64207, the second ID registered at setup.
			assertEquals(64207, xShare.requestCode);
			Bundle xResults = new Bundle();
			xResults.putString("completionGesture", xGesture);
			shadowOf(m_xActivity).receiveResult(xShare.intent, Activity.RESULT_OK, new Intent(xShare.intent).putExtra("com.facebook.platform.protocol.RESULT_ARGS", xResults));
			AsuraFacebookAPI.onActivityResult(64207, Activity.RESULT_OK);
		}
		assertEquals(Arrays.asList("AsuraFacebookAPI.onResult(true)", "AsuraFacebookAPI.onResult(false)"), results());
	}

	@Test
	public void screenshotUploadsWithToasts() throws Exception
	{
		signIn("publish_stream");
		// The 16 bytes are 4 per pixel for the 2 by 2 size given. Before the upload ends there is
		// only the starting toast and no result.
		AsuraFacebookAPI.uploadScreenshot(new byte[16], 2, 2, "My score");
		assertEquals(new ArrayList<String>(), results());
		assertEquals("Uploading screenshot", ShadowToast.getTextOfLatestToast());
		awaitToast("Screenshot uploaded");
		assertEquals(Arrays.asList("AsuraFacebookAPI.onResult(true)"), results());
		JSONObject xPhoto = m_xServer.edge("5", "photos").getJSONObject(0);
		assertEquals("My score", xPhoto.getString("message"));
		assertTrue(xPhoto.getInt("picture") > 0);

		// The Bitmap overload with an empty caption sends no message field.
		AsuraFacebookAPI.uploadScreenshot(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), "");
		awaitToast("Screenshot uploaded");
		assertFalse(m_xServer.edge("5", "photos").getJSONObject(1).has("message"));
	}

	@Test
	public void screenshotRefusedReportsOneFailure() throws Exception
	{
		// The server does not know token-expired, so the upload is refused, and only one failed
		// result may follow the failure toast.
		AccessToken xUnknown = AccessToken.createFromExistingAccessToken("token-expired", null, null, AccessTokenSource.WEB_VIEW, Arrays.asList("publish_stream"));
		Session.openActiveSessionWithAccessToken(m_xActivity, xUnknown, null);
		AsuraFacebookAPI.uploadScreenshot(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), "x");
		awaitToast("Screenshot upload failed");
		assertEquals(Arrays.asList("AsuraFacebookAPI.onResult(false)"), results());
	}

	@Test
	public void friendsListReachesTheEngine() throws Exception
	{
		// Bob is an app user with two devices listed; Cy is neither.
		m_xServer.edge("5", "friends").put(new JSONObject("{uid:6,name:'Bob',is_app_user:true,devices:[{os:'iOS'},{os:'Android'}]}"))
			.put(new JSONObject("{uid:7,name:'Cy',is_app_user:false,devices:[]}"));
		signIn();
		AsuraFacebookAPI.getFriendsList();
		await("AsuraFacebookAPI.onResult(");
		List<String> axCalls = Engine.journal();
		// The list arrives as a block: a count of 2, then each friend by uid, name, app-user flag
		// and a flag that is true for Bob, who lists devices, and false for Cy, who lists none,
		// then the finalise call and the result.
		assertEquals(Arrays.asList("AsuraFacebookAPI.initialiseFriendList(2)", "AsuraFacebookAPI.onFriendReceived(6, Bob, true, true)",
			"AsuraFacebookAPI.onFriendReceived(7, Cy, false, false)", "AsuraFacebookAPI.finaliseFriendList()", "AsuraFacebookAPI.onResult(true)"),
			axCalls.subList(axCalls.size() - 5, axCalls.size()));
	}
}
