/*
 * Runs AsuraHttp against an HttpServer on a free loopback port, with handlers for four paths: a
 * fixed 20-byte body that honours Range, an echo of posts in capitals, a 64 KB download that
 * stalls halfway, and a full body that ignores Range. Each handler except the last logs what it
 * received in a shared list, and tests read that list to check what was actually sent. Requests
 * finish asynchronously, so tests poll isFinished through await before asserting. Teardown
 * releases the stalled handler, stops the server and its pool, and clears the Engine journal.
 */
package com.velsatia.asura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velsatia.asura.engine.Engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsuraHttpTest
{
	private static final String xBODY = "0123456789abcdefghij";
	private static final String xTEXT = "text/plain";

	private HttpServer m_xServer;
	private ExecutorService m_xExecutor;
	private String m_xBase;
	/**
	 * Synchronized because handlers append from the server's pool threads while the test thread
	 * reads. Entries look like "GET bytes=8-", or "GET null" for a request without Range.
	 */
	private final List<String> m_axRequests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Holds serveSlowly after its first half. The cancel test counts it down, and so does
	 * teardown, where a second countDown has no effect, so no handler is left waiting out its 10
	 * seconds.
	 */
	private final CountDownLatch m_xRelease = new CountDownLatch(1);

	@Before
	public void startServerAndApp() throws Exception
	{
		// Port 0 lets the system choose a free port, which is read back to build m_xBase.
		m_xServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_xExecutor = Executors.newFixedThreadPool(2);
		m_xServer.setExecutor(m_xExecutor);
		m_xServer.createContext("/file", this::serveFile);
		m_xServer.createContext("/echo", this::echo);
		m_xServer.createContext("/slow", this::serveSlowly);
		// Sends all 20 bytes with status 200 whatever Range asks for, so a resume request gets the
		// whole body back rather than the rest.
		m_xServer.createContext("/whole", xExchange -> { xExchange.sendResponseHeaders(200, 20); xExchange.getResponseBody().write(xBODY.getBytes()); xExchange.close(); });
		m_xServer.start();
		m_xBase = "http://127.0.0.1:" + m_xServer.getAddress().getPort();

		Robolectric.buildActivity(AsuraActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).create().start().resume();
	}

	@After
	public void stopServer()
	{
		// Released first, so a serveSlowly that is still waiting finishes at once instead of
		// holding a pool thread until its timeout.
		m_xRelease.countDown();
		m_xServer.stop(0);
		m_xExecutor.shutdownNow();
		Engine.clear();
	}

	/** xBODY, from "Range: bytes=N-" with a 206; HEAD gives Last-Modified. */
	private void serveFile(HttpExchange xExchange) throws IOException
	{
		String xRange = xExchange.getRequestHeaders().getFirst("Range");
		m_axRequests.add(xExchange.getRequestMethod() + " " + xRange);
		xExchange.getResponseHeaders().add("Last-Modified", "Tue, 14 Nov 2023 22:13:20 GMT");
		if ("HEAD".equals(xExchange.getRequestMethod()))
		{
			xExchange.sendResponseHeaders(200, -1);
			xExchange.close();
			return;
		}
		// Only the form "bytes=N-" is parsed. For "bytes=8-", substring(6, 7) gives "8", so bytes
		// 8 to 19 follow with status 206.
		int iStart = xRange == null ? 0 : Integer.parseInt(xRange.substring(6, xRange.length() - 1));
		byte[] axData = xBODY.substring(iStart).getBytes();
		xExchange.sendResponseHeaders(xRange == null ? 200 : 206, axData.length);
		xExchange.getResponseBody().write(axData);
		xExchange.close();
	}

	/** Answers the posted body in capitals. */
	private void echo(HttpExchange xExchange) throws IOException
	{
		String xPosted = new String(xExchange.getRequestBody().readAllBytes());
		m_axRequests.add(xExchange.getRequestMethod() + " " + xExchange.getRequestHeaders().getFirst("Content-Type") + " " + xPosted);
		byte[] axData = xPosted.toUpperCase().getBytes();
		xExchange.sendResponseHeaders(200, axData.length);
		xExchange.getResponseBody().write(axData);
		xExchange.close();
	}

	/** Sends 32 of 64 KB, the rest once the test lets it. */
	private void serveSlowly(HttpExchange xExchange) throws IOException
	{
		xExchange.sendResponseHeaders(200, 65536);
		OutputStream xOut = xExchange.getResponseBody();
		xOut.write(new byte[32768]);
		// Flushed so the first 32768 zero bytes reach the client and its downloaded count rises
		// while the handler waits.
		xOut.flush();
		try
		{
			// Waits at most 10 seconds. An interrupt from shutdownNow skips the second half, and
			// close then ends the exchange short of the declared 65536.
			m_xRelease.await(10, TimeUnit.SECONDS);
			xOut.write(new byte[32768]);
		}
		catch (InterruptedException e)
		{
		}
		xExchange.close();
	}

	private static void await(AsuraHttp xHttp) throws InterruptedException
	{
		// Polls every 10 ms for up to 500 rounds, about five seconds, then fails if the request is
		// still unfinished.
		for (int i = 0; i < 500 && !xHttp.isFinished(); i++)
		{
			Thread.sleep(10);
		}
		assertTrue(xHttp.isFinished());
		Thread.sleep(20);
	}

	private static File directory()
	{
		File xDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Android/obb");
		// mkdirs returns false when the directory already exists, so each test can call this only
		// once.
		assertTrue(xDir.mkdirs());
		return xDir;
	}

	@Test
	public void getIntoMemoryAndToTheEngine() throws Exception
	{
		AsuraHttp xHttp = new AsuraHttp();
		xHttp.get(m_xBase + "/file", 5000, false);
		await(xHttp);
		assertFalse(xHttp.hasErrorOccurred());
		assertEquals(xBODY, new String(xHttp.getResponseData(), 0, (int) xHttp.getBytesDownloaded()));
		assertEquals(20, xHttp.getDataSize());
		assertEquals(1.0f, xHttp.getPercentComplete(), 0);

		// Built with an id, the download is also handed to the Engine, which records the id, the
		// body and its length of 20.
		AsuraHttp xEngineHttp = new AsuraHttp(7);
		xEngineHttp.get(m_xBase + "/file", 5000, false);
		await(xEngineHttp);
		assertTrue(Engine.called("AsuraHttp.bufferResponseData(7, " + xBODY + ", 20)"));

		// Expected to equal the Last-Modified header that serveFile sends, in milliseconds since
		// the epoch.
		assertEquals(1700000000000L, new AsuraHttp().getLastModifiedTime(m_xBase + "/file"));
	}

	@Test
	public void getIntoAFileResumesWhereItStopped() throws Exception
	{
		File xDir = directory();
		try (FileOutputStream xPart = new FileOutputStream(new File(xDir, "main.obb")))
		{
			xPart.write(xBODY.substring(0, 8).getBytes());
		}
		AsuraHttp xHttp = new AsuraHttp();
		// The target is named Main.OBB while the partial file is main.obb. The assertions expect
		// the download to resume from byte 8 into main.obb and complete it.
		xHttp.get(m_xBase + "/file", new File(xDir, "Main.OBB").getPath(), 5000, true);
		await(xHttp);

		assertEquals("GET bytes=8-", m_axRequests.get(0));
		assertEquals(xBODY, new String(Files.readAllBytes(new File(xDir, "main.obb").toPath())));
		assertEquals(20, xHttp.getDataSize());
		// The counts include the 8 bytes already on disk: 8 kept plus 12 fetched gives 20.
		assertEquals(20, xHttp.getBytesDownloaded());
		assertEquals(0, xHttp.getStatus());
	}

	@Test
	public void resumeAnsweredWithTheWholeBodyStartsTheFileAnew() throws Exception
	{
		File xFile = new File(directory(), "main.obb");
		Files.write(xFile.toPath(), xBODY.substring(0, 8).getBytes());
		AsuraHttp xHttp = new AsuraHttp();
		// The /whole handler ignores Range, so the 8 bytes on disk must be replaced rather than
		// appended to; appending would leave 28 bytes.
		xHttp.get(m_xBase + "/whole", xFile.getPath(), 5000, true);
		await(xHttp);
		assertEquals(xBODY, new String(Files.readAllBytes(xFile.toPath())));
		assertEquals(20, xHttp.getBytesDownloaded());
		assertEquals(20, xHttp.getDataSize());
	}

	@Test
	public void postsAreSentWhetherOrNotTheResponseIsKept() throws Exception
	{
		AsuraHttp xKept = new AsuraHttp(), xDropped = new AsuraHttp(), xToFile = new AsuraHttp(), xMissing = new AsuraHttp();
		xKept.post(m_xBase + "/echo", xTEXT, "kept".getBytes(), true, 5000);
		await(xKept);
		assertEquals("KEPT", new String(xKept.getResponseData(), 0, 4));
		assertEquals(4, xKept.getBytesUploaded());

		xDropped.post(m_xBase + "/echo", xTEXT, "dropped".getBytes());
		await(xDropped);
		assertFalse(xDropped.hasErrorOccurred());

		File xReply = new File(directory(), "reply.txt");
		xToFile.post(m_xBase + "/echo", xTEXT, "filed".getBytes(), xReply.getPath(), 5000, false);
		await(xToFile);
		assertEquals("FILED", new String(Files.readAllBytes(xReply.toPath())));

		assertEquals("[POST text/plain kept, POST text/plain dropped, POST text/plain filed]", m_axRequests.toString());

		// No context matches /none, so HttpServer answers 404 and the post must report an error.
		xMissing.post(m_xBase + "/none", xTEXT, "lost".getBytes());
		await(xMissing);
		assertTrue(xMissing.hasErrorOccurred());
	}

	@Test
	public void cancelDeletesTheFileAndCompletionReportsProgressThenTotal() throws Exception
	{
		// The array and latch let the anonymous subclass pass the progress and total from its
		// callback back to the test thread.
		final long[] aliCompleted = new long[2];
		final CountDownLatch xCompleted = new CountDownLatch(1);
		AsuraHttp xHttp = new AsuraHttp()
		{
			@Override
			protected void onTaskCompleted(long liProgress, long liTotal, boolean bSuccess)
			{
				aliCompleted[0] = liProgress;
				aliCompleted[1] = liTotal;
				xCompleted.countDown();
			}
		};
		File xFile = new File(directory(), "big.bin");
		xHttp.get(m_xBase + "/slow", xFile.getPath(), 5000, false);
		// Waits up to about five seconds for the flushed first half to be counted, so the cancel
		// lands mid-download.
		for (int i = 0; i < 500 && xHttp.getBytesDownloaded() == 0; i++)
		{
			Thread.sleep(10);
		}
		xHttp.cancel(true);
		m_xRelease.countDown();
		assertTrue(xCompleted.await(5, TimeUnit.SECONDS));

		assertTrue(xHttp.hasErrorOccurred());
		assertFalse(xFile.exists());
		// The completion callback reports the progress reached at cancel first and the declared
		// total of 65536 second.
		assertEquals(xHttp.getBytesDownloaded(), aliCompleted[0]);
		assertEquals(65536, aliCompleted[1]);
	}
}
