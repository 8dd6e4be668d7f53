/*
 * Sends signed HTTP requests and keeps an offline queue of JSON messages that survives restarts
 * through GarvaRixLocalStorage. doSend signs each request with HMAC-SHA256, waits on a helper
 * thread for the connection, builds a JSONObject result and passes it to the general callback and
 * then to any per-call callback. Queued messages live in m_queue and in storage under indices
 * m_startIndex to m_endIndex - 1. sendQueue drains them head first by calling itself from each
 * result callback, and m_cancel is shared by cancelSend, doSend's wait loop and sendQueue.
 */
package com.garvarix.sdk.v3;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

class GarvaRixIO 
{
	// ------------------------------------------------------------------------
	// Properties
	// ------------------------------------------------------------------------
	private static Hashtable<String, String> 	m_batchService = new Hashtable<String, String>(10);
	private final String 						START_INDEX_KEY = "GarvaRixIO_StartIndex";
	private final String 						END_INDEX_KEY = "GarvaRixIO_EndIndex";	
	private final String 						SERVICE_URL = System.getProperty("garvarix.serviceUrl", "https://api.garvarix.net/v3/"); 
	private String 								m_apiKey;
	private String 								m_apiSecret;
	private GarvaRixIOResultListener 			m_queueCallback;
	private GarvaRixIOResultListener 			m_generalCallback;
	/**
	 * Per service type, the last message added to the queue, which addToQueue appends batches to;
	 * an entry is removed when its message leaves the queue, so later data starts a new message.
	 */
	private Hashtable<GarvaRixIOServiceType, Message> m_lastMessage;
	private boolean								m_cancel;		
	private int									m_startIndex;
	private int									m_endIndex;
	private List<Message>						m_queue;
	/**
	 * Shared between doSend and its connect thread; finished is volatile and written after error,
	 * so once the wait loop reads finished as true it also sees the stored error.
	 */
	private class SendInformation
	{
		public HttpURLConnection connection;
		public Exception error;
		public volatile boolean finished;
	};

	
	// ------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------
	protected GarvaRixIO(String anApiKey, String anApiSecret, GarvaRixIOResultListener aQueueCallback, GarvaRixIOResultListener aGeneralCallback)
	{
		// Whitespace and line breaks are stripped because the key and secret both go into the
		// signature and the key also goes into a header.
		m_apiKey = anApiKey.replace("\n", "").replace("\r", "").replace(" ", "");
		m_apiSecret = anApiSecret.replace("\n", "").replace("\r", "").replace(" ", "");
		m_queueCallback = aQueueCallback;
		m_generalCallback = aGeneralCallback;
		m_lastMessage = new Hashtable<GarvaRixIOServiceType, Message>(GarvaRixIOServiceType.values().length);
		m_cancel = false;
		// Rebuilds the queue from the stored range: start 3 and end 6 load the messages saved
		// under 3, 4 and 5, in that order.
		m_startIndex = GarvaRixLocalStorage.getInt(START_INDEX_KEY, 0);
		m_endIndex = GarvaRixLocalStorage.getInt(END_INDEX_KEY, 0);
		m_queue = new ArrayList<Message>(m_endIndex - m_startIndex);
		for (int index = m_startIndex; index < m_endIndex; index++)
			m_queue.add(new Message(index));
	}
	
	// ------------------------------------------------------------------------
	// Public Methods
	// ------------------------------------------------------------------------
	protected static void addBatch(String aSingleService, String aBatchService)
	{
		m_batchService.put(aSingleService, aBatchService);
	}
	
	protected void sendJson(String aService, JSONObject aData, GarvaRixIOResultListener aCallback)
	{
		send(aService, aData.toString(), aCallback);
	}
	
	protected void send(String aService, GarvaRixIOResultListener aCallback)
	{
		send(aService, null, aCallback);
	}
	
	protected void send(String aService, String aPostData, GarvaRixIOResultListener aCallback)
	{
		send(GarvaRixIOServiceType.NONE, aService, aPostData, aCallback);
	}
	
	protected void send(GarvaRixIOServiceType aType, String aService, String aPostData, GarvaRixIOResultListener aCallback)
	{
		doSend(aType, aService, aPostData, aCallback);
	}
	
	/**
	 * Sends at once only when nothing is waiting and the device is online, so a new message never
	 * overtakes queued ones. Otherwise the data is queued, and it is also queued if the connection
	 * is gone when the result arrives.
	 */
	protected void send(GarvaRixIOServiceType aType, final String aService, final JSONObject aData)
	{
		final String data = aData.toString();
		if ((m_queue.isEmpty()) && (GarvaRix.instance().getHasInternet()))
			send(aType, aService, data, new GarvaRixIOResultListener()
			{
				public void onIOResult(GarvaRixIOServiceType aType, String aService, String aContent, JSONObject aResult)
				{
					if (!GarvaRix.instance().getHasInternet())
						addToQueue(aType, aService, data);
					else
						m_queueCallback.onIOResult(aType, aService, aContent, aResult);
				}
			});
		else
			addToQueue(aType, aService, data);
	}
	
	protected void sendQueue()
	{
		sendQueue(null);
	}

	/**
	 * Sends the head and, from its result callback, removes it and recurses, so messages go out
	 * one at a time in order. The head is dropped whenever internet is still available, whatever
	 * the server answered; on cancel or lost internet it stays queued and the done callback gets
	 * false.
	 */
	protected void sendQueue(GarvaRixIOQueueDoneListener aDoneCallback)
	{
		// Prepare
		m_cancel = false;
		final GarvaRixIOQueueDoneListener callback = aDoneCallback;
		
		// No dataqueue available
		if (m_queue.isEmpty())
		{
			// An empty queue resets both indices to 0 and deletes them from storage, so numbering
			// restarts; the done callback then gets true.
			resetQueue();
			if (callback != null)
				callback.onQueueDone(true);
		}
		
		// Send
		else
		{
			// Get top
			Message top = m_queue.get(0);
			
			// Send
			send(top.getType(), top.getService(), top.getData(), new GarvaRixIOResultListener()
			{
				public void onIOResult(GarvaRixIOServiceType aType, String aService, String aContent, JSONObject aResult)
				{
					// Cancelled
					if (m_cancel)
					{
						if (callback != null)
							callback.onQueueDone(false);
					}
					
					// No internet
					else if (!GarvaRix.instance().getHasInternet())
					{
						if (callback != null)
							callback.onQueueDone(false);	
					}
					
					// Internet available
					else
					{
						// Remove from queue
						m_queue.get(0).clear();
						// Deletes the head's stored keys and drops it from the list and from
						// m_lastMessage.
						m_lastMessage.values().remove(m_queue.remove(0));
						// m_startIndex follows the head and is written back to storage.
						m_startIndex++;
						GarvaRixLocalStorage.setInt(START_INDEX_KEY, m_startIndex);
						
						// Callback to sender
						m_queueCallback.onIOResult(aType, aService, aContent, aResult);
						
						// Send other data from queue
						sendQueue(callback);
					}
				}
			});
		}
	}
	
	/**
	 * Removes every queued message of the type and renumbers the rest so they stay contiguous and
	 * end at m_endIndex. Example: messages 3 to 7 with 5 and 7 of that type leave 3, 4 and 6
	 * renumbered as 5, 6 and 7, with m_startIndex 5.
	 */
	protected void removeFromQueue(GarvaRixIOServiceType aType)
	{
		m_startIndex = m_endIndex;
		// Walking from the end means each kept message moves into a slot already cleared by a
		// removal or by an earlier move.
		for (int index = m_queue.size() - 1; index >= 0; index--)
		{
			Message message = m_queue.get(index);
			if (message.getType() == aType)
			{
				m_lastMessage.values().remove(m_queue.remove(index));
				message.clear();
			}
			else
			{
				m_startIndex--;
				message.setIndex(m_startIndex);
			}
		}
		GarvaRixLocalStorage.setInt(START_INDEX_KEY, m_startIndex);
	}
	
	protected void cancelSend()
	{
		m_cancel = true;
	}
	
	/**
	 * Null counts as an error; doSend delivers null after a cancel. Otherwise a code outside 200
	 * to 299 is an error, and without a code the presence of "error" decides.
	 */
	protected boolean isError(JSONObject aResult)
	{
		boolean result = true;
		if (aResult != null)
		{
			if (aResult.has("code"))
			{
				int code = aResult.optInt("code");
				result = (code < 200) || (code >= 300);
			}
			else
				result = aResult.has("error");
		}
		return result;
	}
	
	/**
	 * HTTP statuses have three digits, so in doSend's results a code above 999 comes from the
	 * server's error object copied for a 400.
	 */
	protected boolean isBadRequest(JSONObject aResult)
	{
		return (aResult != null) && (aResult.has("code")) && (aResult.optInt("code") > 999);
	}
	
	protected GarvaRixServerResultCode getCode(JSONObject aResult)
	{
		int result = GarvaRixServerResultCode.NONE.getResult();
		if ((aResult != null) && (aResult.has("code")))
			result = aResult.optInt("code");
		return GarvaRixServerResultCode.find(result);
	}
	
	protected boolean isCancelled()
	{
		return m_cancel;
	}
	
	// ------------------------------------------------------------------------
	// Private Methods
	// ------------------------------------------------------------------------
	private byte[] getBytes(String aText)
	{
		// Encodes ASCII with a zero byte after each byte, so "ab" becomes 61 00 62 00; any
		// exception, null text included, gives null.
		byte[] result;
		try 
		{
			byte[] temp = aText.getBytes("US-ASCII");
			result = new byte[temp.length * 2];
			for (int index = 0; index < temp.length; index++)
			{
				result[index * 2] = temp[index];
				result[index * 2 + 1] = 0;
			}
		}
		catch (Exception e)
		{
			result = null;
		}
		return result;
	}
	
	/**
	 * The signed message is key, timestamp, method and URL, plus the body for POST and PUT, keyed
	 * by the secret; both go through getBytes, and the digest is returned as hex. Any failure
	 * yields an empty string.
	 */
	private String generateHMACSHA256(String anUrl, String aKey, String aSecret, String aTimeStamp, String anHttpMethod, String aContent)
	{
		String hash = "";
		try 
		{	
			URI uri = new URI(anUrl);
			String message = aKey;
			message += aTimeStamp;
			message += anHttpMethod;
			message += uri.toString();
			switch (anHttpMethod)
			{
				case "POST" :
				case "PUT" :
					message += aContent;
					break;
			}
		    Mac hmac = Mac.getInstance("HmacSHA256");  
		    SecretKeySpec secretKey = new SecretKeySpec(getBytes(aSecret), "HmacSHA256");
		    hmac.init(secretKey);
		    hash =GarvaRixUtil.bytesToHex(hmac.doFinal(getBytes(message)));
		}
		catch (Exception e)
		{
			hash = "";
		}	
		return hash;		
	}
	
	/**
	 * Runs one blocking request on the calling thread and always reports a result; a null body
	 * means GET. m_cancel is cleared first, so only a cancelSend during the connect wait has
	 * effect, and then the result stays null.
	 */
	private void doSend(GarvaRixIOServiceType aType, String aService, String aPostContent, GarvaRixIOResultListener aCallback)
	{
		// Prepare
		m_cancel = false;
				
		// Try
		JSONObject result;
		try 
		{
			// Prepare
			result = null;
			String timeStamp = GarvaRixUtil.nowAsIso8601(); 
			String uri = SERVICE_URL + aService;		
			String hash = generateHMACSHA256(uri, 
											  m_apiKey, 
											  m_apiSecret, 
											  timeStamp, 
											  (aPostContent == null ? "GET" : "POST"),
											  aPostContent);
			URL url = new URL(uri);
			final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			try
			{
				connection.setDoInput(true);
				connection.setReadTimeout((int)GarvaRix.instance().getSendTimeout());
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("Timestamp", timeStamp);
				connection.setRequestProperty("APIKey", m_apiKey);
				connection.setRequestProperty("Hash", hash);
				if (aPostContent == null)
				{
					connection.setDoOutput(false);
					connection.setRequestMethod("GET");
				}
				else
				{
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					OutputStream stream = connection.getOutputStream();
					stream.write(aPostContent.getBytes("UTF-8"));
					stream.close();
				}
				
				// Debug
				GarvaRix.instance().log("[Sending] " + url + ", " + timeStamp + ", " + hash);
				if (aPostContent != null)
					GarvaRix.instance().log("[Content] " + aPostContent.replace("\n", ""));
				
				// Try get information
				final SendInformation information = new SendInformation();			
				information.connection = connection;
				information.error = null;
				information.finished = false;
				// The helper thread connects while this thread polls every 100 ms, ending on
				// finish, on the send timeout or on cancel.
				long start = System.currentTimeMillis();
				Thread thread = new Thread()
				{
					public void run()
					{
						try
						{
							information.connection.connect();
						}
						catch (Exception error)
						{
							information.error = error;
						}
						information.finished = true;
					}
				};
				thread.start();
				while ((!information.finished) 
				&& ((System.currentTimeMillis() - start) < GarvaRix.instance().getSendTimeout())
				&& (!m_cancel))
					Thread.sleep(100);
				
				// Check cancel
				if (!m_cancel)
				{
					// Check timeout
					if (!information.finished)
						throw new Exception("Time out sending (max time allowed = " + String.valueOf(GarvaRix.instance().getSendTimeout()) + "ms");
					
					// Check error
					if (information.error != null) 
						throw information.error;
									
					// Get result
					int code = connection.getResponseCode();
					if (code == 100)
						code = 200;
					InputStream stream;
					// Statuses from 400 up are read from the error stream; an empty body becomes
					// an empty JSONObject, and the status is added under "code".
					if (code >= HttpURLConnection.HTTP_BAD_REQUEST)
						stream = connection.getErrorStream();
					else
						stream = connection.getInputStream();
					String resultContent = (stream == null) ? "" : GarvaRixUtil.streamToString(stream);
				    if ((resultContent == null) || (resultContent.length() == 0)) 
				    	result = new JSONObject();
				    else
				    	result = new JSONObject(resultContent);
				    result.put("code", code);
				    
				    // Bad request: extract error message from result
				    if (code == HttpURLConnection.HTTP_BAD_REQUEST)
				    {
				    	// A 400 result is reduced to the server error's code and message,
				    	// defaulting to 400 and "empty 400 error":
				    	// {"error":{"code":1002,"message":"x"}} becomes {"code":1002,"error":"x"}.
				    	// Other statuses above 299 keep their body and gain a generic error.
				    	JSONObject error = result.optJSONObject("error");
				    	if (error == null)
				    		error = new JSONObject();
				    	result = new JSONObject();
				    	result.put("code", error.optInt("code", HttpURLConnection.HTTP_BAD_REQUEST));
				    	result.put("error", error.optString("message", "empty 400 error"));
				    }
				    
				    // Add generic error
				    else if (code > (HttpURLConnection.HTTP_OK + 99))
				    	result.put("error", "server returned error code: " + String.valueOf(connection.getResponseCode()));
				    
				    // Debug return values
				    GarvaRix.instance().log("[Response Headers] " + connection.getHeaderFields().toString());
				    GarvaRix.instance().log("[Response Body] " + resultContent);
				    GarvaRix.instance().log("[Code] " + String.valueOf(code));
				}
			}
			finally
			{
				connection.disconnect();
			}
		}
		
		// Exception
		catch (Exception error)
		{
			// Any exception, including a timeout or a connect error rethrown from the helper
			// thread, becomes a result holding only its message under "error".
			result = new JSONObject();
			try
			{
				result.put("error", error.getMessage());
			}
			catch (Exception ignore)
			{
			}
			GarvaRix.instance().log("[Error] " + error.getMessage());
		}
		
		// Report result
		m_generalCallback.onIOResult(aType, aService, aPostContent, result);
		if (aCallback != null)
			aCallback.onIOResult(aType, aService, aPostContent, result);
	}
	
	/**
	 * Inserts "sendedWithDelay":true before the last brace: {"a":1} becomes
	 * {"a":1,"sendedWithDelay":true}, and {} becomes {"sendedWithDelay":true}. For a service
	 * registered by addBatch, the data joins the type's last message when that message's service
	 * is == the batch name. Otherwise a new message is stored at m_endIndex and the end index is
	 * saved.
	 */
	private void addToQueue(GarvaRixIOServiceType aType, String aService, String aData)
	{	
		// Add sendedwithdelay to data
		String payload = aData.substring(0, aData.lastIndexOf("}")) + (aData.equals("{}") ? "" : ",") + "\"sendedWithDelay\":true}";
		
		// Is batch layout?
		boolean isBatch = m_batchService.containsKey(aService);
		
		// Get service
		String service;
		if (isBatch)
			service = m_batchService.get(aService);
		else
			service = aService;
		
		// Batches?
		if ((isBatch) && (m_lastMessage.containsKey(aType)))
		{
			Message message = m_lastMessage.get(aType);
			if (message.getService() == service)
			{
				message.addToBatch(payload);
				return;
			}
		}
				
		// Add
		Message message = new Message(m_endIndex, aType, service, payload, isBatch);
		m_queue.add(message);
		m_lastMessage.put(aType, message);
		m_endIndex++;
		GarvaRixLocalStorage.setInt(END_INDEX_KEY, m_endIndex);
	}
	
	private void resetQueue()
	{
		for (Message message : m_queue)
			message.clear();
		m_queue.clear();
		m_startIndex = 0;
		m_endIndex = 0;
		GarvaRixLocalStorage.deleteKey(START_INDEX_KEY);
		GarvaRixLocalStorage.deleteKey(END_INDEX_KEY);
	}
	
	// ------------------------------------------------------------------------
	// Inner Message Class
	// ------------------------------------------------------------------------
	private class Message
	{
		/**
		 * Each field is stored under its prefix followed by the index, e.g.
		 * GarvaRixIO_Message_Data_4.
		 */
		private final String 					TYPE_KEY = "GarvaRixIO_Message_Type_";
		private final String 					SERVICE_KEY = "GarvaRixIO_Message_Service_";
		private final String 					BATCH_KEY = "GarvaRixIO_Message_Batch_";
		private final String 					DATA_KEY = "GarvaRixIO_Message_Data_";
		
		private int								m_index;
		private GarvaRixIOServiceType 			m_type;
		private String 							m_service;
		private boolean							m_batch;
		private String 							m_data;
		
		public Message(int anIndex)
		{
			m_index = anIndex;
			// The type is stored as an enum ordinal, so reordering GarvaRixIOServiceType would
			// change the meaning of messages already queued.
			m_type = GarvaRixIOServiceType.values()[GarvaRixLocalStorage.getInt(getKey(TYPE_KEY), GarvaRixIOServiceType.NONE.ordinal())];
			m_service = GarvaRixLocalStorage.getString(getKey(SERVICE_KEY), "");
			m_batch = GarvaRixLocalStorage.getBool(getKey(BATCH_KEY), false);
			m_data = GarvaRixLocalStorage.getString(getKey(DATA_KEY), "");
		}
		
		public Message(int anIndex, GarvaRixIOServiceType aType, String aService, String aData, boolean aBatch)
		{
			m_index = anIndex;
			m_type = aType;
			m_service = aService; 
			m_batch = aBatch;
			m_data = aData;
			save();
		}
		
		public void addToBatch(String aData)
		{
			m_data += "," + aData;
			GarvaRixLocalStorage.setString(getKey(DATA_KEY), m_data);
		}
		
		public void clear()
		{
			GarvaRixLocalStorage.deleteKey(getKey(TYPE_KEY));
			GarvaRixLocalStorage.deleteKey(getKey(SERVICE_KEY));
			GarvaRixLocalStorage.deleteKey(getKey(BATCH_KEY));
			GarvaRixLocalStorage.deleteKey(getKey(DATA_KEY));
		}
		
		public GarvaRixIOServiceType getType()
		{
			return m_type;
		}
		
		public String getService()
		{
			return m_service;
		}
		
		public boolean getBatch()
		{
			return m_batch;
		}
		
		public int getIndex()
		{
			return m_index;
		}
		
		/**
		 * Moves the storage: keys under the old index are deleted and then saved under the new
		 * one; an unchanged index does nothing.
		 */
		public void setIndex(int aValue)
		{
			if (aValue != m_index)
			{
				clear();
				m_index = aValue;
				save();
			}
		}
		
		public String getData()
		{
			// Batched items are stored comma-joined and wrapped on read, so {"a":1} and {"b":2}
			// are sent as [{"a":1},{"b":2}].
			return getBatch() ? "[" + m_data + "]" : m_data;
		}
		
		private String getKey(String aKey)
		{
			return aKey + String.valueOf(m_index);
		}
		
		private void save()
		{
			GarvaRixLocalStorage.setInt(getKey(TYPE_KEY), m_type.ordinal());
			GarvaRixLocalStorage.setString(getKey(SERVICE_KEY), m_service);
			GarvaRixLocalStorage.setBool(getKey(BATCH_KEY), m_batch);
			GarvaRixLocalStorage.setString(getKey(DATA_KEY), m_data);
		}
	}
}
