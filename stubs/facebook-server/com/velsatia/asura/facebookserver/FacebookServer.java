package com.velsatia.asura.facebookserver;

import com.facebook.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in for Facebook's servers (a sign-in and social service, not served here): a small
 * HTTPS server on 127.0.0.1 answering the Graph requests and web dialogs the Facebook bridge makes.
 * start() points the SDK's own domain setting (Settings.setFacebookDomain, default facebook.com) at
 * it as "fb@127.0.0.1:port": the SDK's "graph." and "m." prefixes fall into the address's user part,
 * so its Graph and dialog addresses reach this machine; the server's own certificate, made at
 * start, is the one the app's HTTPS connections trust.
 *
 * It holds plain Graph objects: users (each signed in with an access token), their edges (friends,
 * likes, posts, photos, stories) and app requests. It knows only what the caller adds or the app
 * sends; it answers a Graph error for anything else. Its login dialog grants the user signed in on
 * its login page a new token with the permissions the dialog asks for.
 */
public final class FacebookServer
{
	private final HttpsServer m_xServer;
	private final ExecutorService m_xExecutor = Executors.newSingleThreadExecutor();
	private final Map<String, String> m_xTokens = new HashMap<String, String>();
	private final Map<String, JSONObject> m_xObjects = new HashMap<String, JSONObject>();
	private final Map<String, JSONArray> m_xEdges = new HashMap<String, JSONArray>();
	private final Map<String, Set<String>> m_xGranted = new HashMap<String, Set<String>>();
	private String m_xSignedInOnPage;
	private int m_iNextId = 1000;

	private FacebookServer() throws Exception
	{
		m_xServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	}

	/** Starts the server and points the SDK at it. */
	public static FacebookServer start() throws Exception
	{
		FacebookServer xServer = new FacebookServer();
		SSLContext xContext = xServer.makeContext();
		xServer.m_xServer.setHttpsConfigurator(new HttpsConfigurator(xContext));
		xServer.m_xServer.setExecutor(xServer.m_xExecutor);
		xServer.m_xServer.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange xExchange) throws IOException
			{
				xServer.answer(xExchange);
			}
		});
		xServer.m_xServer.start();
		HttpsURLConnection.setDefaultSSLSocketFactory(xContext.getSocketFactory());
		Settings.setFacebookDomain("fb@127.0.0.1:" + xServer.m_xServer.getAddress().getPort());
		return xServer;
	}

	public void stop()
	{
		m_xServer.stop(0);
		m_xExecutor.shutdownNow();
		Settings.setFacebookDomain("facebook.com");
	}

	@SuppressWarnings("deprecation")
	private SSLContext makeContext() throws Exception
	{
		KeyPairGenerator xGenerator = KeyPairGenerator.getInstance("EC");
		xGenerator.initialize(256);
		KeyPair xKeys = xGenerator.generateKeyPair();
		X500Principal xName = new X500Principal("CN=127.0.0.1");
		X509V3CertificateGenerator xCertificate = new X509V3CertificateGenerator();
		xCertificate.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		xCertificate.setIssuerDN(xName);
		xCertificate.setSubjectDN(xName);
		xCertificate.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		xCertificate.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		xCertificate.setPublicKey(xKeys.getPublic());
		xCertificate.setSignatureAlgorithm("SHA256withECDSA");
		xCertificate.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
		X509Certificate xCert = xCertificate.generate(xKeys.getPrivate());

		char[] acPassword = "facebook-server".toCharArray();
		KeyStore xStore = KeyStore.getInstance("PKCS12");
		xStore.load(null, null);
		xStore.setKeyEntry("server", xKeys.getPrivate(), acPassword, new Certificate[] { xCert });
		xStore.setCertificateEntry("trusted", xCert);
		KeyManagerFactory xKeyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		xKeyManagers.init(xStore, acPassword);
		TrustManagerFactory xTrustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		xTrustManagers.init(xStore);
		SSLContext xContext = SSLContext.getInstance("TLS");
		xContext.init(xKeyManagers.getKeyManagers(), xTrustManagers.getTrustManagers(), null);
		return xContext;
	}

	/* -------------------------- */

	/** Adds a user who signs in with this access token. */
	public synchronized void addUser(String xToken, String xId, String xName) throws JSONException
	{
		m_xTokens.put(xToken, xId);
		m_xObjects.put(xId, new JSONObject().put("id", xId).put("name", xName));
	}

	/** The user signs in on the login page (the browser keeps it): the login dialog grants this user's tokens. */
	public synchronized void signInOnLoginPage(String xUserId)
	{
		m_xSignedInOnPage = xUserId;
	}

	/** Adds an object under its "id" (e.g. an app request another user sent). */
	public synchronized void addObject(JSONObject xObject) throws JSONException
	{
		m_xObjects.put(xObject.getString("id"), xObject);
	}

	/** Adds an entry to a user's edge, e.g. edge("5", "likes"). */
	public synchronized JSONArray edge(String xUserId, String xEdge)
	{
		String xKey = xUserId + "/" + xEdge;
		if (!m_xEdges.containsKey(xKey))
		{
			m_xEdges.put(xKey, new JSONArray());
		}
		return m_xEdges.get(xKey);
	}

	public synchronized JSONObject object(String xId)
	{
		return m_xObjects.get(xId);
	}

	/* -------------------------- */

	private void answer(HttpExchange xExchange) throws IOException
	{
		String xMethod = xExchange.getRequestMethod();
		String xPath = xExchange.getRequestURI().getPath().replaceFirst("^/(v\\d+\\.\\d+/)?/*", "");
		Map<String, String> xParams = readParams(xExchange);
		if (xParams.containsKey("method"))
		{
			xMethod = xParams.get("method").toUpperCase();
		}

		int iStatus = 200;
		String xBody;
		String xRedirect = null;
		synchronized (this)
		{
			try
			{
				if (xPath.equals("dialog/oauth"))
				{
					xRedirect = xParams.get("redirect_uri") + "?" + login(xParams);
					xBody = "";
				}
				else if (xPath.startsWith("dialog/"))
				{
					xRedirect = xParams.get("redirect_uri") + "?" + dialog(xPath.substring(7), user(xParams), xParams);
					xBody = "";
				}
				else if (xPath.isEmpty() && xParams.containsKey("batch"))
				{
					xBody = batch(new JSONArray(xParams.get("batch")));
				}
				else
				{
					xBody = graph(xMethod, xPath, xParams);
				}
			}
			catch (GraphError xError)
			{
				iStatus = 400;
				xBody = xError.toJson();
			}
			catch (JSONException xException)
			{
				iStatus = 500;
				xBody = "{\"error\":{\"message\":" + JSONObject.quote(xException.toString()) + ",\"code\":1}}";
			}
		}

		byte[] abBody = xBody.getBytes(StandardCharsets.UTF_8);
		if (xRedirect != null)
		{
			xExchange.getResponseHeaders().set("Location", xRedirect);
			iStatus = 302;
		}
		xExchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
		xExchange.sendResponseHeaders(iStatus, abBody.length == 0 ? -1 : abBody.length);
		OutputStream xOut = xExchange.getResponseBody();
		xOut.write(abBody);
		xOut.close();
	}

	private String user(Map<String, String> xParams) throws GraphError
	{
		String xUser = m_xTokens.get(xParams.get("access_token"));
		if (xUser == null)
		{
			throw new GraphError(190, "Invalid OAuth access token.");
		}
		return xUser;
	}

	/** The login dialog: a new token for the user signed in on the login page, granted the scope asked for. */
	private String login(Map<String, String> xParams) throws GraphError
	{
		if (m_xSignedInOnPage == null)
		{
			throw new GraphError(190, "No user is signed in on the login page.");
		}
		String xToken = "token-" + (m_iNextId++);
		m_xTokens.put(xToken, m_xSignedInOnPage);
		String xScope = xParams.containsKey("scope") ? xParams.get("scope") : "";
		granted(m_xSignedInOnPage).addAll(Arrays.asList(xScope.split(",")));
		granted(m_xSignedInOnPage).remove("");
		// Facebook's dialog lets the person decline some permissions and sets its own token
		// lifetime; here every asked scope is granted and expires_in is always 5184000 seconds.
		return "access_token=" + xToken + "&expires_in=5184000&granted_scopes=" + encode(xScope);
	}

	private Set<String> granted(String xUser)
	{
		if (!m_xGranted.containsKey(xUser))
		{
			m_xGranted.put(xUser, new LinkedHashSet<String>());
		}
		return m_xGranted.get(xUser);
	}

	/** A batch: each entry answered on its own, with the token in its own address. */
	private String batch(JSONArray xEntries) throws JSONException, IOException
	{
		JSONArray xAnswers = new JSONArray();
		for (int i = 0; i < xEntries.length(); i++)
		{
			JSONObject xEntry = xEntries.getJSONObject(i);
			String[] axAddress = xEntry.getString("relative_url").split("\\?", 2);
			Map<String, String> xParams = new HashMap<String, String>();
			// Each entry needs its own access_token in relative_url or body; Facebook also falls
			// back to the batch request's top-level token, and its answers carry headers too.
			readForm(axAddress.length > 1 ? axAddress[1] : null, xParams);
			readForm(xEntry.optString("body"), xParams);
			int iCode = 200;
			String xBody;
			try
			{
				xBody = graph(xEntry.getString("method"), axAddress[0].replaceFirst("^/?(v\\d+\\.\\d+/)?/*", ""), xParams);
			}
			catch (GraphError xError)
			{
				iCode = 400;
				xBody = xError.toJson();
			}
			xAnswers.put(new JSONObject().put("code", iCode).put("body", xBody));
		}
		return xAnswers.toString();
	}

	private String graph(String xMethod, String xPath, Map<String, String> xParams) throws JSONException, GraphError
	{
		String xUser = user(xParams);
		xPath = xPath.replaceFirst("^me(?=/|$)", xUser);
		String[] axParts = xPath.split("/");
		// Only granted permissions are listed; Facebook's answer can also list declined ones with
		// the status declined.
		if (xPath.equals(xUser + "/permissions") && xMethod.equals("GET"))
		{
			JSONArray xPermissions = new JSONArray();
			for (String xPermission : granted(xUser))
			{
				xPermissions.put(new JSONObject().put("permission", xPermission).put("status", "granted"));
			}
			return new JSONObject().put("data", xPermissions).toString();
		}
		if (xPath.equals("fql") && xMethod.equals("GET"))
		{
			return new JSONObject().put("data", fql(xParams.get("q"), xUser)).toString();
		}
		if (axParts.length == 1 && m_xObjects.containsKey(xPath))
		{
			if (xMethod.equals("GET"))
			{
				return m_xObjects.get(xPath).toString();
			}
			if (xMethod.equals("DELETE"))
			{
				m_xObjects.remove(xPath);
				return "true";
			}
		}
		if (axParts.length == 3 && axParts[0].equals(xUser) && xMethod.equals("GET"))
		{
			// one entry of an edge, e.g. me/likes/<page id>: a list holding it, or an empty one
			JSONArray xFound = new JSONArray();
			JSONArray xEdge = edge(xUser, axParts[1]);
			for (int i = 0; i < xEdge.length(); i++)
			{
				if (axParts[2].equals(xEdge.getJSONObject(i).optString("id")))
				{
					xFound.put(xEdge.getJSONObject(i));
				}
			}
			return new JSONObject().put("data", xFound).toString();
		}
		if (axParts.length == 2 && axParts[0].equals(xUser) && xMethod.equals("POST"))
		{
			// a post, a photo or a story: kept in the user's edge with what the app sent
			return new JSONObject().put("id", store(xUser, axParts[1], xParams)).toString();
		}
		throw new GraphError(2500, "Unknown path components: /" + xPath);
	}

	private String store(String xUser, String xEdge, Map<String, String> xParams) throws JSONException
	{
		JSONObject xEntry = new JSONObject();
		for (Map.Entry<String, String> xParam : xParams.entrySet())
		{
			if (!xParam.getKey().equals("access_token"))
			{
				xEntry.put(xParam.getKey(), xParam.getValue());
			}
		}
		String xId = xUser + "_" + (m_iNextId++);
		xEntry.put("id", xId);
		edge(xUser, xEdge).put(xEntry);
		m_xObjects.put(xId, xEntry);
		return xId;
	}

	private JSONArray fql(String xQuery, String xUser) throws JSONException, GraphError
	{
		JSONArray xRows = new JSONArray();
		// Only two query shapes are recognized, by pattern rather than by parsing as Facebook's
		// FQL does; any other query gets error 601.
		Matcher xAppRequests = Pattern.compile("FROM apprequest WHERE app_id = (\\w+) AND recipient_uid = me\\(\\)").matcher(xQuery);
		if (xAppRequests.find())
		{
			for (JSONObject xObject : m_xObjects.values())
			{
				JSONObject xApp = xObject.optJSONObject("application");
				JSONObject xTo = xObject.optJSONObject("to");
				if (xApp != null && xTo != null && xApp.optString("id").equals(xAppRequests.group(1)) && xTo.optString("id").equals(xUser))
				{
					JSONObject xFrom = xObject.optJSONObject("from");
					xRows.put(new JSONObject().put("message", xObject.optString("message")).put("sender_uid", xFrom == null ? "" : xFrom.optString("id"))
						.put("request_id", xObject.getString("id")).put("data", xObject.optString("data")).put("app_id", xApp.getString("id")));
				}
			}
			return xRows;
		}
		if (xQuery.contains("FROM user WHERE uid IN ( SELECT uid2 FROM friend WHERE uid1 = me() )"))
		{
			// Whatever columns the query selects, the whole friends edge entries come back.
			return edge(xUser, "friends");
		}
		throw new GraphError(601, "Parser error: unsupported query");
	}

	private String dialog(String xDialog, String xUser, Map<String, String> xParams) throws JSONException, GraphError
	{
		if (xDialog.equals("feed"))
		{
			return "post_id=" + encode(store(xUser, "feed", xParams));
		}
		if (xDialog.equals("apprequests"))
		{
			// one request to the user named in "to", from the signed-in user
			String xId = String.valueOf(m_iNextId++);
			// Facebook's dialog accepts a comma list in "to" and makes one request per recipient;
			// here the whole "to" value becomes one recipient id and the answer names only to[0].
			JSONObject xRequest = new JSONObject().put("id", xId).put("from", m_xObjects.get(xUser)).put("to", new JSONObject().put("id", xParams.get("to")))
				.put("application", new JSONObject().put("id", xParams.get("app_id"))).put("message", xParams.get("message"));
			for (String xField : new String[] { "title", "data" })
			{
				if (xParams.containsKey(xField))
				{
					xRequest.put(xField, xParams.get(xField));
				}
			}
			m_xObjects.put(xId, xRequest);
			return "request=" + xId + "&to%5B0%5D=" + encode(xParams.get("to"));
		}
		throw new GraphError(100, "Unknown dialog: " + xDialog);
	}

	/* -------------------------- */

	private static Map<String, String> readParams(HttpExchange xExchange) throws IOException
	{
		Map<String, String> xParams = new HashMap<String, String>();
		readForm(xExchange.getRequestURI().getRawQuery(), xParams);

		byte[] abBody = readAll(xExchange.getRequestBody());
		if (abBody.length > 0 && "gzip".equals(xExchange.getRequestHeaders().getFirst("Content-Encoding")))
		{
			abBody = readAll(new GZIPInputStream(new ByteArrayInputStream(abBody)));
		}
		String xBody = new String(abBody, StandardCharsets.ISO_8859_1);

		String xType = xExchange.getRequestHeaders().getFirst("Content-Type");
		if (xType != null && xType.startsWith("multipart/form-data"))
		{
			// each part: a name, then its value (a file part is kept as its size in bytes)
			String xBoundary = "--" + xType.substring(xType.indexOf("boundary=") + 9);
			for (String xPart : xBody.split(Pattern.quote(xBoundary)))
			{
				int iHeaderEnd = xPart.indexOf("\r\n\r\n");
				Matcher xName = Pattern.compile("name=\"([^\"]*)\"").matcher(xPart);
				if (iHeaderEnd >= 0 && xName.find() && xName.start() < iHeaderEnd)
				{
					String xValue = xPart.substring(iHeaderEnd + 4, xPart.length() - 2);
					boolean bFile = xPart.substring(0, iHeaderEnd).contains("filename=");
					xParams.put(xName.group(1), bFile ? String.valueOf(xValue.length()) : new String(xValue.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				}
			}
		}
		else
		{
			readForm(xBody, xParams);
		}
		return xParams;
	}

	private static byte[] readAll(InputStream xIn) throws IOException
	{
		ByteArrayOutputStream xBytes = new ByteArrayOutputStream();
		byte[] abBuffer = new byte[8192];
		for (int iRead; (iRead = xIn.read(abBuffer)) > 0; )
		{
			xBytes.write(abBuffer, 0, iRead);
		}
		return xBytes.toByteArray();
	}

	private static void readForm(String xForm, Map<String, String> xParams) throws IOException
	{
		if (xForm == null || xForm.isEmpty())
		{
			return;
		}
		for (String xPair : xForm.split("&"))
		{
			int iEquals = xPair.indexOf('=');
			String xKey = iEquals < 0 ? xPair : xPair.substring(0, iEquals);
			xParams.put(URLDecoder.decode(xKey, "UTF-8"), iEquals < 0 ? "" : URLDecoder.decode(xPair.substring(iEquals + 1), "UTF-8"));
		}
	}

	private static String encode(String xText)
	{
		try
		{
			return URLEncoder.encode(xText, "UTF-8");
		}
		catch (IOException xException)
		{
			throw new IllegalStateException(xException);
		}
	}

	private static final class GraphError extends Exception
	{
		final int m_iCode;

		GraphError(int iCode, String xMessage)
		{
			super(xMessage);
			m_iCode = iCode;
		}

		String toJson()
		{
			// The error type is always OAuthException here, whereas Facebook also answers with
			// other types such as GraphMethodException.
			return "{\"error\":{\"message\":" + JSONObject.quote(getMessage()) + ",\"type\":\"OAuthException\",\"code\":" + m_iCode + "}}";
		}
	}
}
