package com.garvarix.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plain stand-in for the GarvaRix web service (not served here): a small HTTP server on
 * 127.0.0.1 that answers the endpoints the SDK calls with the JSON shapes it reads. It checks the
 * APIKey, Timestamp and Hash headers (HMAC-SHA256 of key, timestamp, method, URL and POST body),
 * keeps the claims and progress it was sent, and records every request. Player, settings and
 * claims are what the test set; it has no game logic.
 */
public class GarvaRixService
{
	private final String m_xKey;
	private final String m_xSecret;
	private final int m_iPort;
	private HttpServer m_xServer;
	private final ExecutorService m_xExecutor = Executors.newCachedThreadPool();
	private final List<String> m_axRequests = new ArrayList<String>();
	private final Map<String, Integer> m_xProgress = new HashMap<String, Integer>();
	private final Map<String, String[]> m_xFailures = new HashMap<String, String[]>();
	private JSONObject m_xPlayer = null;
	private JSONObject m_xClaim = null;
	private JSONObject m_xNextClaim = null;
	private int m_iHeartBeat = 60;
	private volatile int m_iDelay = 0;

	public GarvaRixService(String xKey, String xSecret) throws Exception
	{
		m_xKey = xKey;
		m_xSecret = xSecret;
		m_iPort = listen(0);
	}

	private int listen(int iPort) throws Exception
	{
		m_xServer = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
		m_xServer.createContext("/", this::handle);
		m_xServer.setExecutor(m_xExecutor);
		m_xServer.start();
		return m_xServer.getAddress().getPort();
	}

	/** The service address the SDK takes as garvarix.serviceUrl. */
	public String url()
	{
		return "http://127.0.0.1:" + m_iPort + "/v3/";
	}

	/** The probe address the SDK takes as garvarix.pingAddress. */
	public String pingUrl()
	{
		return "http://127.0.0.1:" + m_iPort + "/ping?random=$random$";
	}

	public synchronized void stop()
	{
		m_xServer.stop(0);
		m_xExecutor.shutdownNow();
	}

	public synchronized void setPlayer(String xUserName, String xPlayerId) throws Exception
	{
		m_xPlayer = xUserName == null ? null : new JSONObject().put("userName", xUserName).put("playerId", xPlayerId);
	}

	public synchronized void setHeartBeat(int iSeconds)
	{
		m_iHeartBeat = iSeconds;
	}

	/** The player's active claim (null: none) and the progress in percent kept for it. */
	public synchronized void setClaim(String xClaimId, int iMissionType, int iProgress) throws Exception
	{
		m_xClaim = claim(xClaimId, iMissionType);
		m_xProgress.put(xClaimId, iProgress);
	}

	/** The claim that becomes active when the current one is completed (null: none). */
	public synchronized void setNextClaim(String xClaimId, int iMissionType) throws Exception
	{
		m_xNextClaim = claim(xClaimId, iMissionType);
	}

	/** The next request to this service is answered with this status and body. */
	public synchronized void fail(String xService, int iStatus, String xBody)
	{
		m_xFailures.put(xService, new String[] { String.valueOf(iStatus), xBody });
	}

	/** Offline, the port is closed (connections are refused); online, it listens again. */
	public synchronized void setOnline(boolean bOnline) throws Exception
	{
		if (bOnline)
		{
			listen(m_iPort);
		}
		else
		{
			m_xServer.stop(0);
		}
	}

	/** Each answer to an accepted request waits this long after the request is recorded. */
	public void setDelay(int iMilliseconds)
	{
		m_iDelay = iMilliseconds;
	}

	public synchronized Integer progress(String xClaimId)
	{
		return m_xProgress.get(xClaimId);
	}

	public synchronized String activeClaimId()
	{
		return m_xClaim == null ? null : m_xClaim.optString("claimId");
	}

	/** The bodies ("" for GET) of the accepted requests to services starting with this text. */
	public synchronized List<String> requests(String xService)
	{
		List<String> axResult = new ArrayList<String>();
		for (String xRequest : m_axRequests)
		{
			if (xRequest.startsWith(xService))
			{
				axResult.add(xRequest.substring(xRequest.indexOf(' ') + 1));
			}
		}
		return axResult;
	}

	private static JSONObject claim(String xClaimId, int iMissionType) throws Exception
	{
		return xClaimId == null ? null : new JSONObject().put("claimId", xClaimId).put("missionType", iMissionType);
	}

	private void handle(HttpExchange xExchange)
	{
		try
		{
			String xPath = xExchange.getRequestURI().getPath();
			if (xPath.equals("/ping"))
			{
				reply(xExchange, 200, "ok");
				return;
			}
			String xBody = read(xExchange.getRequestBody());
			String xMethod = xExchange.getRequestMethod();
			String xTimeStamp = xExchange.getRequestHeaders().getFirst("Timestamp");
			String xSigned = m_xKey + xTimeStamp + xMethod + "http://" + xExchange.getRequestHeaders().getFirst("Host") + xExchange.getRequestURI() + (xMethod.equals("POST") ? xBody : "");
			if (!m_xKey.equals(xExchange.getRequestHeaders().getFirst("APIKey")) || xTimeStamp == null || !hash(xSigned).equals(xExchange.getRequestHeaders().getFirst("Hash")))
			{
				reply(xExchange, 401, "{\"message\":\"not authorised\"}");
				return;
			}
			String xService = xPath.substring("/v3/".length());
			String[] axAnswer;
			synchronized (this)
			{
				m_axRequests.add(xService + " " + xBody);
				String[] axFailure = m_xFailures.remove(xService);
				axAnswer = axFailure != null ? axFailure : answer(xService, xBody);
			}
			Thread.sleep(m_iDelay);
			reply(xExchange, Integer.parseInt(axAnswer[0]), axAnswer[1]);
		}
		catch (Exception xError)
		{
			xExchange.close();
		}
	}

	private String[] answer(String xService, String xBody) throws Exception
	{
		JSONObject xResult = new JSONObject();
		if (xService.startsWith("sdk/init/"))
		{
			xResult.put("player", m_xPlayer);
			xResult.put("settings", new JSONObject().put("analyticsHeartBeat", m_iHeartBeat));
			xResult.put("activeClaim", m_xClaim);
		}
		else if (xService.equals("progress/start"))
		{
			Integer iProgress = m_xProgress.get(new JSONObject(xBody).optString("claimId"));
			xResult.put("totalProgress", iProgress == null ? 0 : iProgress);
		}
		else if (xService.equals("progress/track") || xService.equals("progresses/track"))
		{
			JSONArray axTracks = xBody.startsWith("[") ? new JSONArray(xBody) : new JSONArray().put(new JSONObject(xBody));
			for (int i = 0; i < axTracks.length(); i++)
			{
				JSONObject xTrack = axTracks.getJSONObject(i);
				m_xProgress.put(xTrack.optString("claimId"), xTrack.optInt("totalProgress"));
			}
		}
		else if (xService.equals("progress/complete"))
		{
			m_xProgress.put(new JSONObject(xBody).optString("claimId"), 100);
			m_xClaim = m_xNextClaim;
			m_xNextClaim = null;
			xResult.put("activeClaim", m_xClaim);
		}
		else if (!xService.equals("gameActivity/track") && !xService.equals("gameActivities/track") && !xService.startsWith("log/"))
		{
			return new String[] { "404", "{\"message\":\"no such service\"}" };
		}
		return new String[] { "200", xResult.toString() };
	}

	private String hash(String xText) throws Exception
	{
		Mac xMac = Mac.getInstance("HmacSHA256");
		xMac.init(new SecretKeySpec(m_xSecret.getBytes("UTF-16LE"), "HmacSHA256"));
		StringBuilder xHex = new StringBuilder();
		for (byte b : xMac.doFinal(xText.getBytes("UTF-16LE")))
		{
			xHex.append(String.format("%02X", b & 0xFF));
		}
		return xHex.toString();
	}

	private static String read(InputStream xStream) throws Exception
	{
		ByteArrayOutputStream xBytes = new ByteArrayOutputStream();
		byte[] ab = new byte[4096];
		for (int i; (i = xStream.read(ab)) > 0;)
		{
			xBytes.write(ab, 0, i);
		}
		return xBytes.toString("UTF-8");
	}

	private static void reply(HttpExchange xExchange, int iStatus, String xBody) throws Exception
	{
		byte[] ab = xBody.getBytes("UTF-8");
		xExchange.sendResponseHeaders(iStatus, ab.length == 0 ? -1 : ab.length);
		OutputStream xOut = xExchange.getResponseBody();
		xOut.write(ab);
		xOut.close();
	}
}
