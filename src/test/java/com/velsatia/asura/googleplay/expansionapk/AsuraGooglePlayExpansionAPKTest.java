package com.velsatia.asura.googleplay.expansionapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraActivity;
import com.velsatia.asura.engine.Engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsuraGooglePlayExpansionAPKTest
{
	private Activity m_xMain;
	private HttpServer m_xServer;
	private ActivityController<? extends AsuraGooglePlayExpansionAPK_Activity> m_xDownload;
	private ServiceController<AsuraGooglePlayExpansionAPK_DownloaderService> m_xService;

	@Before
	public void startApp()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent xLaunch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		m_xMain = Robolectric.buildActivity(AsuraActivity.class, xLaunch).setup().get();
	}

	/** Android ends the finished download activity (and so the main one, after a quit). */
	private void end()
	{
		m_xDownload.pause().stop().destroy();
		m_xDownload = null;
	}

	@After
	public void clear()
	{
		if (m_xDownload != null)
		{
			end();
		}
		if (m_xService != null)
		{
			m_xService.destroy();
		}
		if (m_xServer != null)
		{
			m_xServer.stop(0);
		}
		AsuraGooglePlayExpansionAPK_Activity.s_bResumeDownload = false;
		Engine.clear();
	}

	/** The engine's call; the started download activity is run as Android would. */
	private AsuraGooglePlayExpansionAPK_Activity download(int iMain, int iPatch, String xPath, byte[]... aaxFiles) throws Exception
	{
		if (m_xDownload != null)
		{
			end();
		}
		assertTrue(AsuraGooglePlayExpansionAPK.downloadExpansionAPK(iMain, iPatch, xPath));
		String[] axNames = { AsuraGooglePlayExpansionAPK.getMainFilename(), AsuraGooglePlayExpansionAPK.getPatchFilename() };
		for (int i = 0; i < aaxFiles.length; i++)
		{
			Files.write(new File(axNames[i]).toPath(), aaxFiles[i]);
		}
		Intent xIntent = shadowOf(m_xMain).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends AsuraGooglePlayExpansionAPK_Activity> xClass = (Class<? extends AsuraGooglePlayExpansionAPK_Activity>) Class.forName(xIntent.getComponent().getClassName());
		m_xDownload = Robolectric.buildActivity(xClass, xIntent).setup();
		return m_xDownload.get();
	}

	private static void addGoogleAccount()
	{
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@example.com", "com.google"));
	}

	private static void await(Callable<Boolean> xCondition, boolean bIdle) throws Exception
	{
		for (int i = 0; i < 200 && !xCondition.call(); i++)
		{
			Thread.sleep(50);
			if (bIdle)
			{
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		assertTrue(xCondition.call());
	}

	private static void awaitState(final AsuraGooglePlayExpansionAPK_Activity xActivity, final AsuraGooglePlayExpansionAPK_Activity.State eState) throws Exception
	{
		await(new Callable<Boolean>() { public Boolean call() { return xActivity.getState() == eState; } }, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void awaitFinish(final Activity xActivity) throws Exception
	{
		await(new Callable<Boolean>() { public Boolean call() { return xActivity.isFinishing(); } }, true);
	}

	/** The dialog shown last, checked by its message. */
	private static AlertDialog dialog(String xMessage)
	{
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog xDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(xMessage, shadowOf(xDialog).getMessage().toString());
		assertTrue(xDialog.isShowing());
		return xDialog;
	}

	private static void click(AlertDialog xDialog, int iButton)
	{
		xDialog.getButton(iButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity xActivity, int iID)
	{
		return ((TextView) xActivity.findViewById(iID)).getText().toString();
	}

	/** A zip of stored entries (name, text pairs); a name ending ".z" is compressed. */
	private static byte[] zip(String... axEntries) throws IOException
	{
		ByteArrayOutputStream xBytes = new ByteArrayOutputStream();
		ZipOutputStream xZip = new ZipOutputStream(xBytes);
		for (int i = 0; i < axEntries.length; i += 2)
		{
			byte[] axData = axEntries[i + 1].getBytes("UTF-8");
			ZipEntry xEntry = new ZipEntry(axEntries[i]);
			if (!axEntries[i].endsWith(".z"))
			{
				CRC32 xCRC = new CRC32();
				xCRC.update(axData);
				xEntry.setMethod(ZipEntry.STORED);
				xEntry.setSize(axData.length);
				xEntry.setCrc(xCRC.getValue());
			}
			xZip.putNextEntry(xEntry);
			xZip.write(axData);
			xZip.closeEntry();
		}
		xZip.close();
		return xBytes.toByteArray();
	}

	private static String read(AssetFileDescriptor xDescriptor) throws IOException
	{
		FileInputStream xStream = new FileInputStream(xDescriptor.getFileDescriptor());
		xStream.getChannel().position(xDescriptor.getStartOffset());
		byte[] axData = new byte[(int) xDescriptor.getLength()];
		assertEquals(axData.length, xStream.read(axData));
		return new String(axData, "UTF-8");
	}

	private static int indexOf(List<String> axJournal, String xPrefix)
	{
		for (int i = 0; i < axJournal.size(); i++)
		{
			if (axJournal.get(i).startsWith(xPrefix))
			{
				return i;
			}
		}
		return -1;
	}

	@Test
	public void validFilesAreMountedAndTheirAssetsFound() throws Exception
	{
		addGoogleAccount();
		AsuraGooglePlayExpansionAPK_Activity xActivity = download(3, 4, "",
			zip("assets/data/level1.txt", "level one", "assets/data/music.z", "compressed"),
			zip("assets/data/extra1.txt", "patched"));
		awaitFinish(xActivity);

		String xMain = AsuraGooglePlayExpansionAPK.getMainFilename();
		String xPatch = AsuraGooglePlayExpansionAPK.getPatchFilename();
		assertTrue(xMain.endsWith("Android/obb/com.velsatia.asura.game/main.3.com.velsatia.asura.game.obb"));
		assertTrue(xPatch.endsWith("Android/obb/com.velsatia.asura.game/patch.4.com.velsatia.asura.game.obb"));
		List<String> axJournal = Engine.journal();
		int iMount = axJournal.indexOf("AsuraLib.setPathsForExpansionAPK(" + xMain + ", " + xPatch + ")");
		assertTrue(iMount >= 0 && iMount < axJournal.indexOf("AsuraGooglePlayAPI.onAPKDownloadComplete()"));
		assertFalse(Engine.called("AsuraGooglePlayAPI.onAPKDownloadCancelled"));

		assertEquals("level one", read(Asura.getAssetDescriptor("Data/Level1.txt")));
		assertEquals("patched", read(Asura.getAssetDescriptor("data/extra1.txt")));
		assertNull(Asura.getAssetDescriptor("data/music.z"));
		assertNull(Asura.getAssetDescriptor("data/none.txt"));
	}

	@Test
	public void corruptFilesAreDeletedAndTheAppQuits() throws Exception
	{
		addGoogleAccount();
		byte[] axPatch = zip("assets/a.txt", "good data");
		axPatch[new String(axPatch, "ISO-8859-1").indexOf("good data")] = 'G';
		AsuraGooglePlayExpansionAPK_Activity xActivity = download(5, 6, "", zip("assets/b.txt", "fine"), axPatch);
		awaitState(xActivity, AsuraGooglePlayExpansionAPK_Activity.State.WAITING_FOR_DIALOG_RESPONSE);

		assertFalse(new File(AsuraGooglePlayExpansionAPK.getMainFilename()).exists());
		assertFalse(new File(AsuraGooglePlayExpansionAPK.getPatchFilename()).exists());
		assertTrue(Engine.called("AsuraGooglePlayAPI.onAPKDownloadCancelled()"));
		assertFalse(Engine.called("AsuraGooglePlayAPI.onAPKDownloadComplete"));

		click(dialog("The downloaded game data is damaged. Please restart to download it again."), DialogInterface.BUTTON_NEUTRAL);
		awaitFinish(xActivity);
		end();
		assertTrue(m_xMain.isFinishing());
	}

	@Test
	public void playDownloadShowsItsStatesAndEndsUnlicensed() throws Exception
	{
		addGoogleAccount();
		AsuraGooglePlayExpansionAPK_GoogleActivity xActivity = (AsuraGooglePlayExpansionAPK_GoogleActivity) download(7, 0, "");
		awaitState(xActivity, AsuraGooglePlayExpansionAPK_Activity.State.DOWNLOADING);
		assertEquals("Asura", text(xActivity, com.velsatia.asura.game.R.id.appText));
		View xProgressView = xActivity.findViewById(com.velsatia.asura.game.R.id.downloadProgress);
		ProgressBar xBar = (ProgressBar) xActivity.findViewById(com.velsatia.asura.game.R.id.progressBar);
		assertEquals(View.GONE, xProgressView.getVisibility());

		// The service's reports, as it would send them while fetching
		xActivity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
		xActivity.onDownloadProgress(new DownloadProgressInfo(3 << 20, 1 << 20));
		assertEquals("Downloading resources", text(xActivity, com.velsatia.asura.game.R.id.statusText));
		assertEquals(View.VISIBLE, xProgressView.getVisibility());
		assertEquals(4096, xBar.getProgress());
		assertEquals(12288, xBar.getMax());
		assertFalse(xBar.isIndeterminate());
		assertEquals("1.00MB / 3.00MB", text(xActivity, com.velsatia.asura.game.R.id.progressAsFraction));
		xActivity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		dialog("The download is paused until Wi-Fi is available. Download over the mobile network instead?");
		assertEquals(View.GONE, xProgressView.getVisibility());

		// Android starts the service the activity asked for; its licence check is refused
		Intent xService = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AsuraGooglePlayExpansionAPK_DownloaderService.class.getName(), xService.getComponent().getClassName());
		m_xService = Robolectric.buildService(AsuraGooglePlayExpansionAPK_DownloaderService.class, xService).create().startCommand(0, 1);
		AlertDialog xFailed = dialog("The game data could not be downloaded.");
		assertEquals("Download failed because you may not have purchased this app", text(xActivity, com.velsatia.asura.game.R.id.statusText));
		assertEquals(AsuraGooglePlayExpansionAPK_Activity.State.WAITING_FOR_DIALOG_RESPONSE, xActivity.getState());

		// Retry asks the service again, which refuses again; then quit
		click(xFailed, DialogInterface.BUTTON_POSITIVE);
		awaitState(xActivity, AsuraGooglePlayExpansionAPK_Activity.State.DOWNLOADING);
		click(dialog("The game data could not be downloaded."), DialogInterface.BUTTON_NEGATIVE);
		awaitFinish(xActivity);
		end();
		assertTrue(m_xMain.isFinishing());
		assertFalse(Engine.called("AsuraGooglePlayAPI.onAPKDownloadComplete"));
	}

	private void serve(final byte[] axFile, final AtomicInteger xGets) throws IOException
	{
		m_xServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_xServer.createContext("/main.obb", new HttpHandler()
		{
			public void handle(HttpExchange xExchange) throws IOException
			{
				xExchange.getResponseHeaders().add("Last-Modified", "Wed, 01 Jan 2025 00:00:00 GMT");
				boolean bGet = xExchange.getRequestMethod().equals("GET");
				xExchange.sendResponseHeaders(200, bGet ? axFile.length : -1);
				if (bGet)
				{
					xGets.incrementAndGet();
					OutputStream xBody = xExchange.getResponseBody();
					xBody.write(axFile);
				}
				xExchange.close();
			}
		});
		m_xServer.start();
	}

	private String url()
	{
		return "http://127.0.0.1:" + m_xServer.getAddress().getPort() + "/main.obb";
	}

	@Test
	public void httpDownloadIsValidatedAndMounted() throws Exception
	{
		StringBuilder xBig = new StringBuilder();
		for (int i = 0; i < 1000; i++)
		{
			xBig.append("chunk ").append(i);
		}
		byte[] axFile = zip("assets/http1.txt", "from the server", "assets/big.txt", xBig.toString());
		AtomicInteger xGets = new AtomicInteger();
		serve(axFile, xGets);

		AsuraGooglePlayExpansionAPK_Activity xActivity = download(8, 0, url());
		assertTrue(xActivity instanceof AsuraGooglePlayExpansionAPK_HttpActivity);
		awaitFinish(xActivity);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, xGets.get());
		assertTrue(new File(AsuraGooglePlayExpansionAPK.getMainFilename()).getPath().endsWith("Android/obb/com.velsatia.asura.game/main.8.com.velsatia.asura.game.obb"));
		assertEquals(new String(axFile, "ISO-8859-1"), new String(Files.readAllBytes(new File(AsuraGooglePlayExpansionAPK.getMainFilename()).toPath()), "ISO-8859-1"));
		ProgressBar xBar = (ProgressBar) xActivity.findViewById(com.velsatia.asura.game.R.id.progressBar);
		assertEquals(axFile.length >> 8, xBar.getMax());
		assertEquals(axFile.length >> 8, xBar.getProgress());
		assertEquals("Downloading game data", text(xActivity, com.velsatia.asura.game.R.id.statusText));
		List<String> axJournal = Engine.journal();
		int iMount = indexOf(axJournal, "AsuraLib.setPathsForExpansionAPK(" + AsuraGooglePlayExpansionAPK.getMainFilename() + ", ");
		assertTrue(iMount >= 0 && iMount < axJournal.indexOf("AsuraGooglePlayAPI.onAPKDownloadComplete()"));
		assertEquals("from the server", read(Asura.getAssetDescriptor("http1.txt")));
	}

	@Test
	public void httpFileIsFetchedAgainOnlyWhenTheServerHasANewerOne() throws Exception
	{
		byte[] axFile = zip("assets/http2.txt", "newer");
		AtomicInteger xGets = new AtomicInteger();
		serve(axFile, xGets);

		// Written after the server's date: up to date, mounted without a download
		AsuraGooglePlayExpansionAPK_Activity xActivity = download(9, 0, url(), axFile);
		awaitFinish(xActivity);
		assertEquals(0, xGets.get());
		assertTrue(Engine.called("AsuraGooglePlayAPI.onAPKDownloadComplete()"));

		// Older than the server's: the user is asked, and "yes" downloads it again
		Engine.clear();
		File xMain = new File(AsuraGooglePlayExpansionAPK.getMainFilename());
		Files.write(xMain.toPath(), zip("assets/http2.txt", "older"));
		assertTrue(xMain.setLastModified(1000L));
		xActivity = download(9, 0, url());
		awaitState(xActivity, AsuraGooglePlayExpansionAPK_Activity.State.WAITING_FOR_DIALOG_RESPONSE);
		click(dialog("Newer game data is available. Download it now?"), DialogInterface.BUTTON_POSITIVE);
		awaitFinish(xActivity);
		assertEquals(1, xGets.get());
		assertEquals(new String(axFile, "ISO-8859-1"), new String(Files.readAllBytes(xMain.toPath()), "ISO-8859-1"));
		assertTrue(Engine.called("AsuraGooglePlayAPI.onAPKDownloadComplete()"));
	}

	@Test
	public void backDuringADownloadAsksWhetherToQuit() throws Exception
	{
		addGoogleAccount();
		AsuraGooglePlayExpansionAPK_Activity xActivity = download(10, 0, "");
		awaitState(xActivity, AsuraGooglePlayExpansionAPK_Activity.State.DOWNLOADING);

		xActivity.onBackPressed();
		click(dialog("Do you want to quit?"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(AsuraGooglePlayExpansionAPK_Activity.State.DOWNLOADING, xActivity.getState());
		assertFalse(xActivity.isFinishing());

		xActivity.onBackPressed();
		click(dialog("Do you want to quit?"), DialogInterface.BUTTON_NEGATIVE);
		awaitFinish(xActivity);
		end();
		assertTrue(m_xMain.isFinishing());
	}

	@Test
	public void playDownloadWithoutAnAccountQuits() throws Exception
	{
		AsuraGooglePlayExpansionAPK_Activity xActivity = download(11, 0, "");
		click(dialog("No Google Play user account found - please create one."), DialogInterface.BUTTON_NEUTRAL);
		awaitFinish(xActivity);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		end();
		assertTrue(m_xMain.isFinishing());
	}
}
