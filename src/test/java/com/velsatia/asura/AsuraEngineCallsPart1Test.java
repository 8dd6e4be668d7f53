/*
 * Robolectric tests that launch AsuraActivity, call the static Asura, AsuraDialogBox, AsuraInput,
 * AsuraSplashScreen and AsuraFMV entry points, and check the outcome through Robolectric shadows
 * or through the Engine journal, which holds calls such as "AsuraLib.setTextBuffer(abc, 3)" as
 * strings. Each test launches the activity before anything else, because these entry points act on
 * the running activity. Dialog and video tests drain the main looper with idle() after each step
 * so that posted work has run before the assertions. Splash tests poll with waitFor instead. After
 * each test, clearJournal resets both the splash sequence and the journal, so no test sees
 * another's state.
 */
package com.velsatia.asura;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsatia.asura.engine.Engine;

import java.io.File;
import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The engine's calls, part 1: dialogs, prompts, intents, queries, assets, keyboard, splash, video. */
@RunWith(RobolectricTestRunner.class)
public class AsuraEngineCallsPart1Test
{
	/**
	 * Runs after every test: it empties the static splash sequence and the Engine journal so that
	 * entries from one test cannot satisfy Engine.called in the next.
	 */
	@After
	public void clearJournal()
	{
		AsuraSplashScreen.clearSequence();
		Engine.clear();
	}

	/**
	 * Starts the activity from the package's launcher intent and drives it through create, start,
	 * resume, visible and window focus, the state the entry points below expect.
	 */
	private static AsuraActivity launch()
	{
		Intent xLaunch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Robolectric.buildActivity(AsuraActivity.class, xLaunch).create().start().resume().visible().windowFocusChanged(true).get();
	}

	/**
	 * Runs every task already posted to the paused main looper; dialogs and intents posted by the
	 * code under test only take effect after this.
	 */
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (splash sequences run on their own thread). */
	private static void waitFor(Callable<Boolean> xCondition) throws Exception
	{
		// Gives the condition a 5-second deadline, checked on each pass; between checks the looper
		// is drained and the thread sleeps 10 ms so the splash thread can post its work.
		long liEnd = System.currentTimeMillis() + 5000;
		while (!xCondition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < liEnd);
			idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Clicks one of the alert's buttons by its DialogInterface constant, then drains the looper so
	 * the click's posted work and any dismissal have happened.
	 */
	private static void click(Dialog xDialog, int iButton)
	{
		((AlertDialog) xDialog).getButton(iButton).performClick();
		idle();
	}

	@Test
	public void alertDialogsAndToasts()
	{
		AsuraActivity xActivity = launch();
		List<Integer> aiClicks = new ArrayList<Integer>();
		// Records the button constant of every click on the dialogs opened below, so the test can
		// check which button the Asura code reported.
		DialogInterface.OnClickListener xOnClick = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface xDialog, int iWhich)
			{
				aiClicks.add(iWhich);
			}
		};

		// A dialog with one button places it in the neutral slot.
		Asura.displayAlertDialog(xActivity, "Title", "Message", null, "Fine", xOnClick);
		AlertDialog xFirst = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Message", shadowOf(xFirst).getMessage().toString());
		assertEquals("Fine", xFirst.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertTrue(Asura.isAlertDialogVisible());

		Asura.displayAlertDialog(xActivity, "", "Sure?", null, "Yes", xOnClick, "No", xOnClick);
		AlertDialog xSecond = ShadowAlertDialog.getLatestAlertDialog();
		// Opening a second alert closes the first one, which is no longer showing after the looper
		// runs.
		idle();
		assertFalse(xFirst.isShowing());
		assertEquals("No", xSecond.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		click(xSecond, AlertDialog.BUTTON_POSITIVE);
		assertEquals(AlertDialog.BUTTON_POSITIVE, (int) aiClicks.get(0));

		// The popup closes on its neutral button, and isAlertDialogVisible then turns false.
		Asura.displayPopupDialog("Saved");
		AlertDialog xPopup = ShadowAlertDialog.getLatestAlertDialog();
		click(xPopup, AlertDialog.BUTTON_NEUTRAL);
		assertFalse(xPopup.isShowing());
		assertFalse(Asura.isAlertDialogVisible());

		// The engine can also close the current alert itself, without any click.
		Asura.displayAlertDialog(xActivity, "T", "Closed by the engine", null, "Ok", xOnClick);
		Asura.dismissAlertDialog();
		idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(Asura.isAlertDialogVisible());

		Asura.displayToast("Hello");
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
		// An int argument is taken as a string resource id: app_name shows as "Asura".
		Asura.displayToast(AsuraConfig.getResource("string", "app_name"));
		assertEquals("Asura", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void assertPromptAnswersEachChoice()
	{
		launch();
		// Pairs each button with the answer it must produce: negative gives 1, neutral gives 2,
		// positive gives 3.
		int[] aiButtons = { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE };
		int[] aiAnswers = { 1, 2, 3 };
		for (int i = 0; i < aiButtons.length; i++)
		{
			Asura.requestAssertResponse("Broken", "x > 0", "../../src/x.cpp", 12, true);
			// While the prompt waits for a click, the response reads 999.
			assertEquals(999, Asura.getAssertResponse());
			AlertDialog xDialog = ShadowAlertDialog.getLatestAlertDialog();
			// The message joins condition, file and line, and the leading "../" segments are cut
			// from the path, so "../../src/x.cpp" shows as "src/x.cpp".
			assertEquals("Condition: x > 0\nFile: src/x.cpp\nLine: 12", shadowOf(xDialog).getMessage().toString());
			click(xDialog, aiButtons[i]);
			assertEquals(aiAnswers[i], Asura.getAssertResponse());
			assertFalse(Asura.isAlertDialogVisible());
		}

		// With the last argument false, the positive button is hidden, and closing with Back
		// answers 0.
		Asura.requestAssertResponse("Broken", "y", "y.cpp", 3, false);
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		idle();
		assertEquals(0, Asura.getAssertResponse());
		assertFalse(Asura.isAlertDialogVisible());
	}

	@Test
	public void dialogReplacingTheAssertPromptStaysOpenAndUnanswered()
	{
		launch();
		// A popup opened over a pending assert prompt replaces it. The popup stays open, and the
		// assert response stays at 999 because no choice was ever made.
		Asura.requestAssertResponse("Broken", "z", "z.cpp", 1, true);
		Asura.displayPopupDialog("Other news");
		AlertDialog xPopup = ShadowAlertDialog.getLatestAlertDialog();
		idle();
		assertTrue(xPopup.isShowing());
		assertTrue(Asura.isAlertDialogVisible());
		assertEquals(999, Asura.getAssertResponse());
	}

	@Test
	public void messageBoxReportsTheClickedButton()
	{
		launch();
		// Label index 0 goes to the positive button, 1 to the negative and 2 to the neutral. An
		// empty label hides its button, so the neutral click here reports index 2 with dialog id
		// 7.
		AsuraDialogBox.Open(7, "Title", "Body", new String[] { "Yes", "", "Later" });
		AlertDialog xDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, xDialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		click(xDialog, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(Engine.called("AsuraDialogBox.OnButtonClicked(2, 7)"));

		// Even when every label is empty, a neutral button still exists, and clicking it reports
		// index 0.
		AsuraDialogBox.Open(8, "Title", "Body", new String[] { "", "" });
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(Engine.called("AsuraDialogBox.OnButtonClicked(0, 8)"));
	}

	@Test
	public void messageBoxShowsAtMostThreeButtons()
	{
		launch();
		// Of four labels, only the first three get buttons, and "B" at index 1 sits on the
		// negative button; "D" has no button.
		AsuraDialogBox.Open(9, "Title", "Body", new String[] { "A", "B", "C", "D" });
		AlertDialog xDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("B", xDialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		click(xDialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(Engine.called("AsuraDialogBox.OnButtonClicked(1, 9)"));
	}

	@Test
	public void outsideIntentsAreStarted()
	{
		AsuraActivity xActivity = launch();
		// The URL reaches the started activity intent as its data string, while an empty URL
		// returns false.
		assertTrue(Asura.openURL("http://127.0.0.1/news"));
		assertEquals("http://127.0.0.1/news", shadowOf(xActivity).getNextStartedActivity().getDataString());
		assertFalse(Asura.openURL(""));

		Asura.openGooglePlay("com.velsatia.game");
		assertEquals("market://details?id=com.velsatia.game", shadowOf(xActivity).getNextStartedActivity().getDataString());

		Asura.sendMail("player@example.com", "Hi there", "See you");
		// The mail intent arrives wrapped in EXTRA_INTENT, as a chooser wraps it, and spaces in
		// subject and body are encoded as %20 in the mailto URI.
		Intent xMail = shadowOf(xActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:player@example.com?subject=Hi%20there&body=See%20you", xMail.getDataString());
	}

	/**
	 * Builds a disconnected NetworkInfo of the given type and sets its type name by reflection,
	 * since Robolectric leaves it null.
	 */
	private static NetworkInfo network(int iType, String xName)
	{
		NetworkInfo xInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, iType, 0, true, NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(xInfo, "mTypeName", xName);
		return xInfo;
	}

	@Test
	public void deviceAndSystemQueries() throws Exception
	{
		AsuraActivity xActivity = launch();
		Context xApp = RuntimeEnvironment.getApplication();
		assertEquals("com.velsatia.asura.game", Asura.getPackageName());
		assertEquals("1.0", Asura.getPackageVersionName());
		assertEquals(1, Asura.getPackageVersionCode());
		// Language and country are passed as Engine.hash of the locale's strings, not as the
		// strings themselves.
		assertEquals(Engine.hash(Locale.getDefault().getLanguage()), Asura.getLanguageCode());
		assertEquals(Engine.hash(Locale.getDefault().getCountry()), Asura.getCountryCode());

		ActivityManager.MemoryInfo xMemory = new ActivityManager.MemoryInfo();
		// Sizes are in MiB, shifted by 20 into bytes: 4000L << 20 is 4,194,304,000 bytes.
		xMemory.totalMem = 4000L << 20;
		xMemory.availMem = 800L << 20;
		xMemory.threshold = 100L << 20;
		ActivityManager xManager = (ActivityManager) xApp.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(xManager).setMemoryInfo(xMemory);
		assertEquals(4000L << 20, Asura.getTotalMemory());
		assertEquals(800L << 20, Asura.getAvailableMemory());
		assertEquals(100L << 20, Asura.getLowMemThreshold());
		long liUsed = Asura.getUsedMemory();
		// Available memory falls from 800 to 650 MiB, so used memory must grow by exactly the 150
		// MiB difference, 157,286,400 bytes.
		xMemory.availMem = 650L << 20;
		shadowOf(xManager).setMemoryInfo(xMemory);
		assertEquals(liUsed + (150L << 20), Asura.getUsedMemory());

		ConnectivityManager xConnectivity = (ConnectivityManager) xActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo xWifiNet = network(ConnectivityManager.TYPE_WIFI, "WIFI");
		NetworkInfo xMobileNet = network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		shadowOf(xConnectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, xWifiNet);
		shadowOf(xConnectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, xMobileNet);
		// With both networks disconnected, the type is 0. Connecting Wi-Fi gives 1, and connecting
		// mobile as well gives 2.
		assertEquals(0, Asura.getNetworkConnectionType());
		shadowOf(xWifiNet).setConnectionStatus(NetworkInfo.State.CONNECTED);
		assertEquals(1, Asura.getNetworkConnectionType());
		shadowOf(xMobileNet).setConnectionStatus(NetworkInfo.State.CONNECTED);
		assertEquals(2, Asura.getNetworkConnectionType());

		ShadowBuild.setModel("Probe");
		assertEquals("Probe", Asura.getModel());
		assertEquals(android.os.Build.SERIAL, Asura.getSerialNo());
		assertTrue(Asura.getPhoneDetails().startsWith("Probe running Android ver. "));
		shadowOf(AccountManager.get(xApp)).addAccount(new Account("player@example.com", "com.google"));
		// The user name is the part of the Google account name before "@".
		assertEquals("player", Asura.getUserName());
		WifiInfo xWifi = ShadowWifiInfo.newInstance();
		shadowOf(xWifi).setMacAddress("02:00:00:00:00:01");
		shadowOf((WifiManager) xApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(xWifi);
		assertEquals("02:00:00:00:00:01", Asura.getMACAddress());
		assertEquals(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED), Asura.isExternalStorageAvailable());
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), Asura.getExternalStoragePath());

		Asura.displaySystemInfo();
		// displaySystemInfo writes to the "Asura" log tag, and one of its lines starts with
		// "Screen Resolution: ".
		assertTrue(ShadowLog.getLogsForTag("Asura").stream().anyMatch(xItem -> xItem.msg.startsWith("Screen Resolution: ")));

		// Backslashes become forward slashes and the whole name is lowercased.
		assertEquals("data/level1/map.bin", Asura.fixFilename("Data\\Level1/MAP.BIN"));
		File xRoot = xApp.getFilesDir();
		// Only the parent directories of the given path are created; the final name c.dat is left
		// as no file.
		Asura.ensureDirectoryExists(xRoot.getPath() + "/a/b/c.dat");
		assertTrue(new File(xRoot, "a/b").isDirectory());
		assertFalse(new File(xRoot, "a/b/c.dat").exists());
		// Splits on ";" and drops the empty entries after "b".
		assertArrayEquals(new String[] { "a", "b" }, Asura.unpackMungedStringArray("a;b;;"));

		Asura.quitApplication();
		assertTrue(xActivity.isFinishing());
	}

	@Test
	public void assetsAreFoundThroughTheAccessorsInOrder() throws Exception
	{
		// Installs a second package whose name marks it as an assets package, before launch, so
		// the activity finds it at start-up and passes its APK path to the engine.
		PackageInfo xAssets = new PackageInfo();
		xAssets.packageName = "com.velsatia.asura.assets";
		xAssets.applicationInfo = new ApplicationInfo();
		xAssets.applicationInfo.packageName = xAssets.packageName;
		xAssets.applicationInfo.sourceDir = "/data/app/assets.apk";
		Context xApp = RuntimeEnvironment.getApplication();
		shadowOf(xApp.getPackageManager()).installPackage(xAssets);
		launch();
		// The journal entry is matched up to the second path, so the rest of the setPaths argument
		// list is left unchecked.
		assertTrue(Engine.called("AsuraLib.setPaths(" + xApp.getApplicationInfo().sourceDir + ", /data/app/assets.apk, "));
		assertTrue(Asura.IsUsingExternalAssetsAPK());

		List<String> axAsked = new ArrayList<String>();
		AssetFileDescriptor xFound = xApp.getAssets().openFd("intro.mp4");
		// The accessor logs every name it is asked for and only resolves "video/outro.mp4", so the
		// log shows which lookups fell through to it and in what form.
		Asura.registerAssetFileDescriptorAccess(new AsuraAssetFileDescriptorAccessor()
		{
			public AssetFileDescriptor getAssetFileDescriptor(String szFilename)
			{
				axAsked.add(szFilename);
				return szFilename.equals("video/outro.mp4") ? xFound : null;
			}
		});
		// "INTRO.MP4" is found in the app's own assets after the name is lowercased, and the
		// accessor is never asked.
		assertEquals(xFound.getStartOffset(), Asura.getAssetDescriptor("INTRO.MP4").getStartOffset());
		assertTrue(axAsked.isEmpty());
		// A name absent from the app's assets goes to the accessor in fixed form, with the
		// backslash turned into "/" and lowercased, and its descriptor comes back unchanged.
		assertSame(xFound, Asura.getAssetDescriptor("Video\\Outro.mp4"));
		assertNull(Asura.getAssetDescriptor("missing.mp4"));
		assertEquals("[video/outro.mp4, missing.mp4]", axAsked.toString());
	}

	@Test
	public void softKeyboardRelaysTextAndEndsInput()
	{
		launch();
		InputMethodManager xManager = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Showing the keyboard focuses the hidden edit box, opens the soft input and hands the
		// initial text and its length to the engine.
		AsuraInput.showKeyboard("abc");
		AsuraEditText xBox = AsuraInput.m_xEditBox;
		assertTrue(xBox.hasFocus());
		assertTrue(shadowOf(xManager).isSoftInputVisible());
		assertTrue(Engine.called("AsuraLib.setTextBuffer(abc, 3)"));
		// Every edit sends the whole buffer again with its new length, here "abcd" and 4.
		xBox.append("d");
		assertTrue(Engine.called("AsuraLib.setTextBuffer(abcd, 4)"));

		// The Done action, Enter and a pre-IME Back each end text input once, so exactly three
		// endTextInput entries are expected.
		xBox.onEditorAction(EditorInfo.IME_ACTION_DONE);
		xBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		xBox.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(3, Engine.journal().stream().filter(x -> x.equals("AsuraLib.endTextInput()")).count());

		// Hiding the keyboard also makes the box unfocusable, so it cannot take input again until
		// it is shown.
		AsuraInput.hideKeyboard();
		assertFalse(shadowOf(xManager).isSoftInputVisible());
		assertFalse(xBox.isFocusable());
	}

	@Test
	public void splashSequenceShowsEachScreenUntilEnded() throws Exception
	{
		launch();
		// setDefaultMinimumDuration sets 500 ms below, which idleFor later passes by 100 ms.
		AsuraSplashScreen.addToSequence("icon", -1, -1, 5, true);
		AsuraSplashScreen.addToSequence("no_such_art", 0, -1, 0, false);
		AsuraSplashScreen.setDefaultMinimumDuration(500);
		AsuraSplashScreen.startSequence();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog xSplash = ShadowDialog.getLatestDialog();
		assertTrue(AsuraSplashScreen.isSequenceActive());
		ImageView xImage = xSplash.findViewById(AsuraConfig.getResource("id", "splash_image"));
		assertEquals(AsuraConfig.getResource("drawable", "icon"), shadowOf(xImage.getDrawable()).getCreatedFromResId());
		// The text and image are checked against the first screen, and the spinner is visible
		// because its last argument was true.
		assertEquals("Text 3347807/5", ((TextView) xSplash.findViewById(AsuraConfig.getResource("id", "splash_message"))).getText().toString());
		assertEquals(View.VISIBLE, xSplash.findViewById(AsuraConfig.getResource("id", "splash_spinner")).getVisibility());

		// The missing image adds no screen, so this last one may end after the minimum duration.
		assertFalse(AsuraSplashScreen.canSequenceBeEnded());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		waitFor(() -> AsuraSplashScreen.canSequenceBeEnded());

		AsuraSplashScreen.endSequence();
		waitFor(() -> !AsuraSplashScreen.isSequenceActive() && !xSplash.isShowing());

		// Restarting with an empty sequence makes no new dialog and soon reports inactive, so the
		// latest dialog is still the one from before.
		AsuraSplashScreen.clearSequence();
		AsuraSplashScreen.startSequence();
		waitFor(() -> !AsuraSplashScreen.isSequenceActive());
		assertSame(xSplash, ShadowDialog.getLatestDialog());
	}

	@Test
	public void restartedSplashSequenceStaysActiveUntilEnded() throws Exception
	{
		launch();
		AsuraSplashScreen.addToSequence("icon", 0, -1, 0, false);
		AsuraSplashScreen.startSequence();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog xOld = ShadowDialog.getLatestDialog();

		// Restarting while a screen is showing closes the old dialog and opens a new one. The
		// sequence must still be active 300 ms later, so the restart does not end it.
		AsuraSplashScreen.startSequence();
		waitFor(() -> !xOld.isShowing() && ShadowDialog.getLatestDialog() != xOld && ShadowDialog.getLatestDialog().isShowing());
		Thread.sleep(300);
		idle();
		assertTrue(AsuraSplashScreen.isSequenceActive());

		Dialog xNew = ShadowDialog.getLatestDialog();
		AsuraSplashScreen.endSequence();
		waitFor(() -> !AsuraSplashScreen.isSequenceActive() && !xNew.isShowing());
	}

	@Test
	public void splashSequenceStartedTwiceAtOnceShowsOnlyTheNewScreen() throws Exception
	{
		launch();
		AsuraSplashScreen.addToSequence("icon", 0, -1, 0, false);
		// Two starts in a row must leave exactly one splash dialog showing.
		AsuraSplashScreen.startSequence();
		AsuraSplashScreen.startSequence();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(AsuraSplashScreen.isSequenceActive());
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
	}

	@Test
	public void splashSequenceEndedBeforeItsDialogIsMadeLeavesNoDialog() throws Exception
	{
		launch();
		AsuraSplashScreen.addToSequence("icon", 0, -1, 0, false);
		AsuraSplashScreen.startSequence();
		// Waits, at most 500 tries of 10 ms, until the splash thread has posted work to the main
		// looper but before that work runs, so the end request arrives before the dialog exists.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
		{
			Thread.sleep(10);
		}
		AsuraSplashScreen.endSequence();
		for (int i = 0; i < 500 && AsuraSplashScreen.isSequenceActive(); i++)
		{
			Thread.sleep(10);
		}
		// Running the posted work only now must not leave any dialog showing.
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private static ActivityController<AsuraFMV_Activity> playVideo(boolean bLooping, List<MediaPlayer> axPlayers, boolean bFocusFirst) throws Exception
	{
		AsuraActivity xMain = launch();
		// Maps a file descriptor and offset to the key "intro@<offset>", so the media info
		// registered for the asset matches the descriptor the player is given.
		DataSource.setFileDescriptorTransform((FileDescriptor xFd, long liOffset) -> "intro@" + liOffset);
		AssetFileDescriptor xAsset = Asura.getAssetDescriptor("intro.mp4");
		// Registers a 10-second clip for that data source; without it, ShadowMediaPlayer would not
		// know the asset.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(xAsset.getFileDescriptor(), xAsset.getStartOffset(), xAsset.getLength()), new ShadowMediaPlayer.MediaInfo(10000, 0));
		xAsset.close();
		// Keeps every MediaPlayer that is created, so tests can fire its listeners; a second entry
		// shows the activity made a new player.
		ShadowMediaPlayer.setCreateListener((xPlayer, xShadow) -> axPlayers.add(xPlayer));

		// Playback starts a separate activity, so isPlaying is already true before that activity
		// exists.
		AsuraFMV.play("Intro.mp4", bLooping, 0.5f);
		assertTrue(AsuraFMV.isPlaying());
		idle();
		Intent xIntent = shadowOf(xMain).getNextStartedActivity();
		assertEquals(AsuraFMV_Activity.class.getName(), xIntent.getComponent().getClassName());
		assertEquals("Intro.mp4", xIntent.getStringExtra("VIDEO_FILE_PATH"));
		// bFocusFirst decides whether window focus comes before the surface and the player setup
		// or after them, so both orders are covered.
		ActivityController<AsuraFMV_Activity> xController = Robolectric.buildActivity(AsuraFMV_Activity.class, xIntent).create().start().resume().visible().windowFocusChanged(bFocusFirst);
		AsuraFMV_Activity xVideo = xController.get();
		// As on a device: the surface comes (with a frame, unlike Robolectric's holder), the player
		// reports prepared and the video size, the window gets focus.
		SurfaceHolder xHolder = new ShadowSurfaceView.FakeSurfaceHolder()
		{
			@Override
			public Rect getSurfaceFrame()
			{
				return new Rect(0, 0, 1920, 1080);
			}
		};
		// The activity's own holder is replaced by reflection so that surface queries return the
		// 1920x1080 frame.
		ReflectionHelpers.setField(xVideo, "m_xViewHolder", xHolder);
		xVideo.surfaceCreated(xHolder);
		shadowOf(axPlayers.get(0)).invokePreparedListener();
		xVideo.onVideoSizeChanged(axPlayers.get(0), 1280, 720);
		if (!bFocusFirst)
		{
			xController.windowFocusChanged(true);
		}
		// The player must be started once surface, preparation, video size and focus have all
		// arrived, whatever the order.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(axPlayers.get(0)).getState());
		return xController;
	}

	@Test
	public void videoPlaysUntilSkippedAfterTheDelay() throws Exception
	{
		List<MediaPlayer> axPlayers = new ArrayList<MediaPlayer>();
		AsuraFMV_Activity xVideo = playVideo(false, axPlayers, false).get();
		// A touch and a Back press right at the start do not finish the activity; skipping is
		// refused until some delay under 600 ms has passed.
		xVideo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		xVideo.onBackPressed();
		assertFalse(xVideo.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		xVideo.onBackPressed();
		assertTrue(xVideo.isFinishing());
	}

	@Test
	public void videoClosesOnCompletionUnlessLooping() throws Exception
	{
		List<MediaPlayer> axPlayers = new ArrayList<MediaPlayer>();
		AsuraFMV_Activity xLooping = playVideo(true, axPlayers, false).get();
		// A looping video ignores completion, while a one-shot video finishes its activity.
		shadowOf(axPlayers.get(0)).invokeCompletionListener();
		assertFalse(xLooping.isFinishing());

		axPlayers.clear();
		AsuraFMV_Activity xOnce = playVideo(false, axPlayers, false).get();
		shadowOf(axPlayers.get(0)).invokeCompletionListener();
		assertTrue(xOnce.isFinishing());
	}

	@Test
	public void engineStopsTheVideoAndLearnsItEnded() throws Exception
	{
		List<MediaPlayer> axPlayers = new ArrayList<MediaPlayer>();
		ActivityController<AsuraFMV_Activity> xVideo = playVideo(false, axPlayers, false);
		assertTrue(AsuraFMV.isPlaying());
		// stop finishes the activity at once, but isPlaying only turns false once the activity has
		// been destroyed.
		AsuraFMV.stop();
		assertTrue(xVideo.get().isFinishing());
		xVideo.pause().stop().destroy();
		assertFalse(AsuraFMV.isPlaying());
	}

	@Test
	public void videoStartsWhenFocusCameBeforeTheSurface() throws Exception
	{
		playVideo(false, new ArrayList<MediaPlayer>(), true);
	}

	@Test
	public void videoPlaysAgainAfterAPauseThatKeptItsSurface() throws Exception
	{
		List<MediaPlayer> axPlayers = new ArrayList<MediaPlayer>();
		// Losing focus and pausing then resuming makes a second player, which must itself be
		// prepared, sized and given focus before it starts.
		ActivityController<AsuraFMV_Activity> xController = playVideo(false, axPlayers, false).windowFocusChanged(false).pause().resume();
		shadowOf(axPlayers.get(1)).invokePreparedListener();
		xController.get().onVideoSizeChanged(axPlayers.get(1), 1280, 720);
		xController.windowFocusChanged(true);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(axPlayers.get(1)).getState());
	}
}
