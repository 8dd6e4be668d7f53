/*
 * Runs one HTTP GET or POST on a new background thread and exposes its progress and outcome to
 * callers that poll. Each public get or post overload builds a task that holds the URL, content
 * type, body, timeout, resume flag and destination, stores it as the current task and starts it.
 * The task connects, uploads any body, reads the response into a Java buffer, native code or a
 * file, and then disconnects. The worker thread writes the status and byte counters, and the query
 * methods read them; a new request replaces the current task, so queries describe only the latest
 * one. Subclasses can override the three onTask hooks to observe start, progress and completion.
 */
package com.velsatia.asura;

import android.net.http.HttpResponseCache;
import android.os.Build;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class AsuraHttp
{
	/**
	 * Holds all per-request state. A subclass constructor fills the fields through the protected
	 * setters, and its run() calls connect, optionally uploadPostData, then downloadResponseData
	 * and disconnect, in that order; a failing step sets an error status and returns false.
	 */
	private abstract class HttpTask implements Runnable
	{
		/**
		 * -1 keeps an in-memory response in m_axResponseData; any other value sends each chunk to
		 * the native bufferResponseData instead.
		 */
		private int m_iHandle = -1;
		/**
		 * Set by stop() on the caller's thread and polled by the read loops on the worker thread,
		 * which is why it is volatile.
		 */
		private volatile boolean m_bForceFinish = false;
		private boolean m_bForceDelete 			= false;

		/**
		 * Starts in progress and is then set by the worker to success or a negative error code;
		 * volatile so polling threads see the final value.
		 */
		private volatile int m_iStatus 			= STATUS_IN_PROGRESS;
		private String m_xURL 					= "";
		private String m_xContentType 			= "";
		private HttpURLConnection m_xConnection = null;
		private int m_iTimeoutMs 				= 0;
		private boolean m_bResume 				= false;
		
		private byte[] m_axPostData 			= null;
		private long m_liResponseDataSize 		= 0;
		private long m_liBytesDownloaded 		= 0;
		private long m_liBytesUploaded 			= 0;
		
		private boolean m_bStoreResponse 		= false;
		private byte[] m_axResponseData 		= null;
		private int m_iBufferWritePos 			= 0;
		
		private String m_xResponseFileLocation 	= "";
		private String m_xResponseFilename 		= "";
		/**
		 * Length of an existing partial file when resuming. It is added to the size and downloaded
		 * counters so that progress covers the whole file, and it is reset to 0 if the server
		 * sends the whole body.
		 */
		long m_liResumePos						= 0;
		
		public HttpTask()
		{

		}
		public void setHandle( int iHandle )
		{
			m_iHandle = iHandle;
		}
		
		/**
		 * Sets the URL for the connection.
		 */
		protected void setURL( String xURL ) { m_xURL = xURL; }
		
		/**
		 * Sets the content type.
		 * This should be a standard HTTP content type. 
		 */
		protected void setContentType( String xContentType ) { m_xContentType = xContentType; }
		
		/**
		 * Sets the directory the response file is stored in; also enables storing the response. 
		 */
		protected void setResponseFileLocation( String xLocation ) 
		{ 
			m_xResponseFileLocation = xLocation; 
			// Even an empty location turns storing on, so the shortcut get with "" location and ""
			// name still reads the body, into memory.
			m_bStoreResponse = true;
		}
		
		/**
		 * The response will be stored into this file.
		 */
		protected void setResponseFilename( String xName ) { m_xResponseFilename = xName; }
		
		/**
		 * Number of milliseconds before connection times out.
		 */
		protected void setTimeout( int iTimeoutMs ) { m_iTimeoutMs = iTimeoutMs; }
		
		/**
		 * Whether to resume from an existing file.
		 */
		protected void setResume( boolean bResume ) { m_bResume = bResume; }
		
		/**
		 * The data we're posting to the URL.
		 */
		protected void setPostData( byte[] axPostData ) { m_axPostData = axPostData; }
		
		/**
		 * If set, the response data will be stored in memory, otherwise it will be discarded. 
		 * NOTE: the size of the response is limited by the device's available memory, so for larger packets
		 * the response should be stored in a file. 
		 */
		protected void setStoreResponseData( boolean bStore ) { m_bStoreResponse = bStore; }
		
		public int getHandle()
		{
			return m_iHandle;
		}
		
		/** 
		 * Returns the response data size, which may not have yet been downloaded completely.
		 */
		public long getResponseDataSize()
		{ 
			// When the response is not stored, the size reads as 0, so getTotalSize counts only
			// the POST body and getPercentComplete returns 0.
			return	shouldGetResponseData() == true ? m_liResponseDataSize : 0; 
		}
		
		/**
		 * Returns the total number of bytes downloaded by the task.
		 */
		public long getBytesDownloaded()
		{
			return m_liBytesDownloaded;
		}
		
		/**
		 * If the POST data has been set, returns their size.
		 */
		public long getPostDataSize()
		{
			return m_axPostData == null ? 0 : m_axPostData.length;
		}
		
		/**
		 * Returns the total number of bytes uploaded by the task.
		 */
		public long getBytesUploaded()
		{
			return m_liBytesUploaded;
		}
		
		/**
		 * Total number of bytes expected to be transferred, upload and download combined.
		 */
		private long getTotalSize()
		{
			return getResponseDataSize() + getPostDataSize();
		}
		
		private long getTotalBytesTransmitted()
		{
			return getBytesDownloaded() + getBytesUploaded();
		}
		
		public float getPercentComplete()
		{
			long liTotalDownloaded = getBytesDownloaded();
			long liDownloadSize    = getResponseDataSize();
			
			// A ratio from 0 to 1 computed in double; for example, 512 of 2048 bytes gives 0.25. A
			// size of 0 returns 0 instead of dividing by zero.
			return liDownloadSize == 0 ? 0 : (float)(liTotalDownloaded / (double)liDownloadSize);
		}
		
		public int getStatus() 
		{
			return m_iStatus;
		}
		
		public boolean isConnected() 
		{
			return m_xConnection != null;
		}
		
		public boolean isFinished() 
		{
			return m_iStatus != STATUS_IN_PROGRESS;
		}
		
		public boolean hasErrorOccurred() 
		{
			// Error codes are negative, success is 0 and the in-progress and idle codes are
			// positive, so this stays false until a failure status is set.
			return m_iStatus < STATUS_SUCCESS;
		}
		
		public byte[] getResponseData()
		{
			return m_axResponseData;
		}
		
		private boolean shouldGetResponseData()
		{
			return m_bStoreResponse;
		}
		
		private boolean shouldSendPostData()
		{
			return m_axPostData != null;
		}
		
		private String getRequestMethod()
		{
			// POST whenever a body array is set, even a zero-length one.
			return shouldSendPostData() ? "POST" : "GET";
		}
		
		/**
		 * Only raises flags. The read loops check them between chunks, so the transfer ends after
		 * the current read returns, and the file is deleted only on the file path.
		 */
		public void stop( boolean bDeleteFile )
		{
			m_bForceFinish = true;
			m_bForceDelete = bDeleteFile;
		}
		
		private void setStatus( int iNewStatus ) { m_iStatus = iNewStatus; }
		
		/**
		 * Opens and configures the connection (method, headers, read timeout, optional Range
		 * header) and then connects. Each failure logs, sets a matching status and returns false;
		 * disconnect still runs afterwards and releases any connection that was opened.
		 */
		protected boolean connect()
		{
			URL xURL = null;
			
			try 
			{
				xURL = new URL( m_xURL );
			} 
			catch ( MalformedURLException e1 ) 
			{
				Asura.OutputToDebugger.error( "Couldn't create URL for " + m_xURL + ": ", e1 );
				setStatus( STATUS_CONNECT_FAILED );
				return false;
			}	
			
			try 
			{
				m_xConnection = (HttpURLConnection)xURL.openConnection();
			} 
			catch ( IOException e1 ) 
			{
				Asura.OutputToDebugger.error("Couldn't create HttpURLConnection: ", e1 );
				logErrorStream();
				setStatus( STATUS_OPEN_REQUEST_FAILED );
				return false;
			}
			
			try 
			{
				m_xConnection.setRequestMethod( getRequestMethod() );
			} 
			catch ( ProtocolException e1 ) 
			{
				Asura.OutputToDebugger.error( "Couldn't use " + getRequestMethod() + " method: ", e1 );
				logErrorStream();
				setStatus( STATUS_CONNECT_FAILED );
				return false;
			}			
			
			m_xConnection.setRequestProperty("Content-Type", m_xContentType);
			m_xConnection.setRequestProperty("User-Agent", "Asura");
			
			// Setup the data
			m_xConnection.setDoOutput( shouldSendPostData() );
			m_xConnection.setDoInput( true );
			// A timeout of 0 makes reads wait indefinitely; the connect timeout keeps its default.
			m_xConnection.setReadTimeout(m_iTimeoutMs);
			m_xConnection.setUseCaches(true);
			
			// Resuming needs a filename. For example, an existing 4096-byte file sends "Range:
			// bytes=4096-" and both counters start at 4096.
			if( m_xResponseFilename.isEmpty() == false && m_bResume == true )
			{
				File xOutputFile = new File( m_xResponseFileLocation, m_xResponseFilename );
				if( xOutputFile.exists() == true )
				{
					m_liResumePos = xOutputFile.length();
					m_xConnection.setRequestProperty("Range", "bytes=" + m_liResumePos + "-");
				}
			}
			m_liResponseDataSize = m_liResumePos;
			m_liBytesDownloaded = m_liResumePos;
			
			try 
			{
				m_xConnection.connect();
			} 
			catch ( IOException e ) 
			{
				Asura.OutputToDebugger.error("    Couldn't connect to URL: ", e );
				logErrorStream();
				setStatus( STATUS_CONNECT_FAILED );
				return false;
			}
		
			// At this point the total is only the POST size plus the resume offset, because
			// Content-Length is read later in downloadResponseData.
			onTaskStarted(getTotalSize());
			return true;
		}
		
		/**
		 * run() always calls this last, even after a failed connect, so onTaskCompleted fires once
		 * per task and its success flag comes from hasErrorOccurred.
		 */
		protected void disconnect()
		{
			if( m_xConnection != null )
			{
				m_xConnection.disconnect();
				m_xConnection = null;
			}
			onTaskCompleted(getTotalBytesTransmitted(), getTotalSize(), !hasErrorOccurred());
		}
		
		/**
		 * Writes the whole body in one call, so upload progress jumps from 0 to the full size.
		 * Returns true without writing when no body is set.
		 */
		protected boolean uploadPostData()
		{
			boolean bSuccess = true;
			
			if( isConnected() == false)
			{
				Asura.OutputToDebugger.warn( "Not connected to URL " );
				bSuccess = false;
			}
			else if( shouldSendPostData() == true )
			{				
				try
				{
					DataOutputStream xOutputStream = new DataOutputStream( m_xConnection.getOutputStream() );
					xOutputStream.write(m_axPostData);					
					// Counts the bytes written through this stream, which equals the body length
					// after a complete write.
					m_liBytesUploaded = xOutputStream.size();
					onTaskUpdated(getTotalBytesTransmitted(), getTotalSize());
					xOutputStream.flush();
					xOutputStream.close();
					
					bSuccess = true;
				}
				catch (IOException e )
				{
					Asura.OutputToDebugger.error("Failed to post data.", e );
					logErrorStream();
					setStatus( STATUS_SEND_FAILED );
					bSuccess = false;
				}
			}	
			
			return bSuccess;
		}
		
		/**
		 * When both location and filename are empty, the response goes to memory or native code;
		 * when a filename is set, it goes to a file; otherwise the method warns and fails. When
		 * the response is not stored, the input stream is still opened and closed. The final
		 * status is always set at the end, and any failure maps to STATUS_GET_RESPONSE_FAILED.
		 */
		protected boolean downloadResponseData()
		{
			boolean bSuccess = true;
			
			if( shouldGetResponseData() )
			{
				if( isConnected() == false )
				{
					Asura.OutputToDebugger.warn( "  Not connected to URL " );
					bSuccess = false;
				}
				else
				{
					// An unknown length (-1) becomes 0, so the expected size then excludes the
					// response body.
					long liResponseSize = m_xConnection.getContentLength();
					if( liResponseSize < 0 )
					{
						liResponseSize = 0;
					}
					
					// For example, a resume offset of 1000 and a Content-Length of 500 for the
					// remaining range give a total of 1500.
					m_liResponseDataSize = m_liResumePos + liResponseSize;
					
					try 
					{ 
						boolean bStoreInBuffer = false;	
				
						if( m_xResponseFileLocation.isEmpty() == true && m_xResponseFilename.isEmpty() == true )
						{
							bStoreInBuffer = true;
						}					
						
						if( bStoreInBuffer == true )
						{
							// The growing Java buffer is allocated only without a native handle,
							// starting at 32768 bytes; with a handle, chunks go straight to native
							// code and m_axResponseData stays null.
							if( getHandle() == -1 )
							{
								m_axResponseData = new byte[ MAX_CHUNKSIZE ];
								m_iBufferWritePos = 0;
							}
							
							byte[] axResponseBuffer = new byte[ MAX_CHUNKSIZE ];
							DataInputStream xBufferInput = new DataInputStream(m_xConnection.getInputStream());
					
							int iRead;
							do 
							{
								// The loop runs until read returns -1 at end of stream or a stop
								// is requested; a read of 0 bytes stores nothing.
								iRead = xBufferInput.read( axResponseBuffer, 0, MAX_CHUNKSIZE );
								if( iRead > 0 )
								{					
									m_liBytesDownloaded += iRead;	
									
									storeResponseData(getHandle(), axResponseBuffer, iRead );
									
									onTaskUpdated(getTotalBytesTransmitted(), getTotalSize());

								}
							} while(iRead > -1 && m_bForceFinish == false);
							
							xBufferInput.close();
							
							// On this path a stop request counts as failure, while reaching end of
							// stream counts as success.
							bSuccess = ( m_bForceFinish == false );
						}
						else
						{			
							String xFilename = m_xResponseFilename;
							if( xFilename.isEmpty() == false )
							{				
								// Open the file handles
								File xOutputFile = new File( m_xResponseFileLocation, xFilename );
								// A server that ignores the range answers 200 with the whole body: the file starts anew.
								if( m_liResumePos > 0 && m_xConnection.getResponseCode() == HttpURLConnection.HTTP_OK )
								{
									m_liResponseDataSize -= m_liResumePos;
									m_liBytesDownloaded = m_liResumePos = 0;
								}
								// Appends when resuming; otherwise any existing file is truncated.
								FileOutputStream xOutputStream = new FileOutputStream( xOutputFile, m_liResumePos > 0 );
								InputStream xInputStream = m_xConnection.getInputStream();
								
								int iBytesRead = 0;
								// File downloads read in 1 KB chunks, whereas memory reads use
								// MAX_CHUNKSIZE.
								byte[] axBuffer = new byte[ iCHUNK_SIZE ];
								
								// Loop until we have finished download the file
								while ((iBytesRead = xInputStream.read(axBuffer)) > 0 && m_bForceFinish == false ) 
								{
									xOutputStream.write(axBuffer, 0, iBytesRead);
									m_liBytesDownloaded += iBytesRead;

									onTaskUpdated(getTotalBytesTransmitted(), getTotalSize());

								}
								
								xOutputStream.close();
								
								// Without the delete flag, a stopped download keeps the partial
								// file and reports success, so a later resume can continue from
								// its length.
								if( m_bForceFinish == true && m_bForceDelete == true )
								{
									// If the client requested a force finish, delete the file.
									xOutputFile.delete();
									bSuccess = false;
								}
								else
								{
									bSuccess = true;
								}
							}
							else
							{
								Asura.OutputToDebugger.warn( "  No filename to store file in!" );
								logErrorStream();
								bSuccess = false;
							}
						}					
					}
					catch (IOException e ) 
					{
						Asura.OutputToDebugger.error("Failed to get response data.", e);
						logErrorStream();
						bSuccess = false;			
					} 
				}
			}
			else if( isConnected() == true )
			{
				try
				{
					// The request is only sent once its response is asked for; the response is not kept.
					m_xConnection.getInputStream().close();
				}
				catch (IOException e )
				{
					Asura.OutputToDebugger.error("Failed to get response.", e);
					logErrorStream();
					bSuccess = false;
				}
			}
			
			setStatus( bSuccess ? STATUS_SUCCESS : STATUS_GET_RESPONSE_FAILED );
			
			return bSuccess;
		}
		
		/**
		 * Writes the status line, the header fields and the error body to the debug log as far as
		 * they can be read; any IOException is caught and ignored, so this logging never changes
		 * the caller's outcome.
		 */
		private void logErrorStream()
		{
			if( m_xConnection != null )
			{
				try 
				{
					if( m_xConnection.getResponseMessage() != null )
					{
						Asura.OutputToDebugger.warn( "Response: " + m_xConnection.getResponseCode() + ": " + m_xConnection.getResponseMessage() );
					}
					
					String xHeaderField 	= "Header";
					String xHeaderString 	= "";
					int iHeaderIdx = 0;
					// Each pass logs the pair fetched on the previous pass, so the first pass
					// prints the placeholder and the loop ends once getHeaderField returns null
					// past the last field.
					do
					{
					    Asura.OutputToDebugger.warn( xHeaderField + ": " + xHeaderString );
						xHeaderField = m_xConnection.getHeaderFieldKey( iHeaderIdx );
						xHeaderString = m_xConnection.getHeaderField( iHeaderIdx );
						iHeaderIdx++;
					} 
					while( xHeaderString != null );
					
					InputStream xErrorStream = m_xConnection.getErrorStream();
					if( xErrorStream != null )
					{
						BufferedReader in = new BufferedReader( new InputStreamReader( xErrorStream, "UTF-8"));
						// The first pass logs the label, and each later pass logs one line of the
						// error body until readLine returns null.
						for ( String xError = "Getting Error Stream:"; xError != null; xError = in.readLine() )
						{
							Asura.OutputToDebugger.warn( xError );
						}
						in.close();
					}
				} 
				catch (IOException e) 
				{					
				}
			}
		}
		
		/**
		 * With handle -1 the chunk is copied into the Java buffer; otherwise native code receives
		 * the array and byte count. The same array is then reused for the next read.
		 */
		private void storeResponseData( int iHandle, byte[] axResponseData, int iSize )
		{
			if( iHandle == -1 )
			{
				// The data is stored in RAM.
				bufferResponseData( axResponseData, iSize );
			}
			else
			{
				// Send the buffer off to be processed. 
				AsuraHttp.bufferResponseData( iHandle, axResponseData, iSize );						
			}
		}
		
		/**
		 * Doubles the buffer when the next chunk won't fit, up to MAX_ARRAY_SIZE; for example, a
		 * full 32768-byte buffer plus a 1000-byte chunk grows to 65536. One doubling is enough
		 * because a chunk never exceeds the initial size. getResponseData returns the whole array,
		 * but only the first m_iBufferWritePos bytes are response data.
		 */
		private void bufferResponseData( byte[] axResponseBuffer, int iSize )
		{
			int iBufferSize = m_axResponseData.length;
			if( m_iBufferWritePos + iSize > iBufferSize )
			{
				// Have we reached our max array size?
				int iNewSize = MAX_ARRAY_SIZE;
				if( iBufferSize == MAX_ARRAY_SIZE / 2 )
				{
					Asura.OutputToDebugger.warn("Response Data buffer exceeds maximum array size (" + MAX_ARRAY_SIZE + ") - Consider using a file instead.");
				}
				
				if( iBufferSize <= MAX_ARRAY_SIZE / 2 )
				{
					iNewSize = iBufferSize * 2;
				}
				
				byte[] axNewArray = new byte[iNewSize]; 
				System.arraycopy(m_axResponseData, 0, axNewArray, 0, iBufferSize ); 
				m_axResponseData = axNewArray;
			}		
			
			if( m_iBufferWritePos < MAX_ARRAY_SIZE )
			{
				System.arraycopy(axResponseBuffer, 0, m_axResponseData, m_iBufferWritePos, iSize ); 
				m_iBufferWritePos += iSize;
			}
		}
		
	}
	
	/**
	 * Its constructor always calls setResponseFileLocation, so a GET always reads the body.
	 */
	private class GetTask extends HttpTask
	{
		public GetTask( int iHandle, String xURL, String xFileLocation, String xFilename, int iTimeoutMs, boolean bResume )
		{
			setHandle( iHandle );
			setURL( xURL );
			setResponseFileLocation( xFileLocation );
			setResponseFilename( xFilename );
			setTimeout( iTimeoutMs );
			setResume( bResume );
		}
		
		@Override
		public void run()
		{
			// The download runs only after a successful connect, disconnect follows either way,
			// and the status already records the outcome.
			if( connect() == false || downloadResponseData() == true )
			{
				
			}
			
			disconnect();
		}
	}

	/**
	 * One constructor writes to a file and always stores the response; the other leaves location
	 * and filename empty, so a stored response takes the memory or native path, and bStoreResponse
	 * chooses between storing and discarding.
	 */
	private class PostTask extends HttpTask
	{
		public PostTask( int iHandle, String xURL, String xContentType, byte[] axPostData, String xFileLocation, String xFilename, int iTimeoutMs, boolean bResume )
		{
			setHandle( iHandle );
			setURL( xURL );
			setPostData( axPostData );
			setContentType( xContentType );
			setResponseFileLocation( xFileLocation );
			setResponseFilename( xFilename );
			setTimeout( iTimeoutMs );
			setResume( bResume );
		}
		
		public PostTask( int iHandle, String xURL, String xContentType, byte[] axPostData, boolean bStoreResponse, int iTimeoutMs, boolean bResume )
		{
			setHandle( iHandle );
			setURL( xURL );
			setContentType( xContentType );
			setPostData( axPostData );
			setStoreResponseData( bStoreResponse );
			setTimeout( iTimeoutMs );	
			setResume( bResume );
		}
		
		@Override
		public void run()
		{
			// The || chain stops at the first failed step, so the response is not read after a
			// failed connect or upload.
			if( connect() == false || uploadPostData() == false || downloadResponseData() == false )
			{
				
			}
			
			disconnect();
		}
	}
	
	// Size of the chunks used when reading a response into memory.
	private static final int MAX_CHUNKSIZE			= 32768;
	// The maximum size of any object array.
	private static final int MAX_ARRAY_SIZE 		= Integer.MAX_VALUE - 8; // = 2147483639
		
	// Statuses in finished state
	private static final int STATUS_SUCCESS 		= 0x00000000;  
	private static final int STATUS_CONNECT_FAILED 	= 0xFFFFFFFE;  // -2
	private static final int STATUS_OPEN_REQUEST_FAILED = 0xFFFFFFFD;  // -3
	private static final int STATUS_SEND_FAILED 	= 0xFFFFFFFC;  // -4
	private static final int STATUS_GET_RESPONSE_FAILED = 0xFFFFFFFB;  // -5
	
	// Statuses in progress state
	private static final int STATUS_IN_PROGRESS 	= 0x00000001;
	private static final int STATUS_IDLE			= 0x00000002;
	
	/**
	 * Read size for responses written to a file.
	 */
	private static final int iCHUNK_SIZE			= 1024;
	/**
	 * Most recent task; each get or post replaces it, and every query method reads it.
	 */
	private HttpTask m_xTask = null;
	/**
	 * Passed to every task; -1 keeps responses in Java memory.
	 */
	private int m_iHandle = -1;
	
	/**
	 * Creates an object without a native handle; responses are buffered in memory.
	 */
	public AsuraHttp()
	{
		m_iHandle = -1;
	}
	
	/**
	 * A handle other than -1 makes in-memory responses go to native bufferResponseData rather than
	 * a Java array.
	 */
	public AsuraHttp( int iHandle )
	{
		m_iHandle = iHandle;
	}
	
	/**
	 * Shortcut method to get data from a URL, storing the response in a buffer.
	 */
	public void get( String xURL, int iTimeoutMs, boolean bResume ) 
	{
		get( xURL, "", "", iTimeoutMs, bResume );		
	}
	

	/**
	 * Shortcut method to get data from a URL, storing the response in a file. 
	 */
	public void get( String xURL, String xFullPath, int iTimeoutMs, boolean bResume ) 
	{
		// Splits the full path into a directory and a file name for the task.
		File xFile = new File( xFullPath );		
		get( xURL, xFile.getParent(), xFile.getName(), iTimeoutMs, bResume );
	}
	

	/**
	 * Downloads some data from the URL, storing the response in a file. 
	 */
	public void get( String xURL, String xFileLocation, String xFilename, int iTimeoutMs, boolean bResume )
	{
		m_xTask = new GetTask( m_iHandle, xURL, xFileLocation, Asura.fixFilename( xFilename ), iTimeoutMs, bResume );
		// Returns at once; callers poll isFinished and getStatus for the result.
		new Thread( m_xTask ).start();
		
	}

	/**
	 * Shortcut method to post data to a URL, discarding the response.
	 */
	public void post( String xURL, String xContentType, byte[] axPostData )  
	{
		// A timeout of 0 with no storage: the response is opened and discarded.
		post( xURL, xContentType, axPostData, false, 0 );
	}
	
	/**
	 * Posts data to a URL, optionally storing the response in a buffer.
	 */
	public void post( String xURL, String xContentType, byte[] axPostData, boolean bStoreResponse, int iTimeoutMs )
	{
		m_xTask = new PostTask( m_iHandle, xURL, xContentType, axPostData, bStoreResponse, iTimeoutMs, false );
		new Thread( m_xTask ).start();
	}

	/**
	 * Shortcut method to post data to a URL, storing the response in a file. 
	 */
	public void post( String xURL, String xContentType, byte[] axPostData, String xFullPath, int iTimeoutMs, boolean bResume ) 
	{
		File xFile = new File( xFullPath );		
		
		post( xURL, xContentType, axPostData, xFile.getParent(), xFile.getName(), iTimeoutMs, bResume );
	}

	/**
	 * Posts some data to a URL, storing the response in a file. 
	 */
	public void post( String xURL, String xContentType, byte[] axPostData, String xFileLocation, String xFilename, int iTimeoutMs, boolean bResume )
	{
		m_xTask = new PostTask( m_iHandle, xURL, xContentType, axPostData, xFileLocation, Asura.fixFilename( xFilename ), iTimeoutMs, bResume );
		new Thread( m_xTask ).start();
	}
	
	/**
	 * Sends a synchronous HEAD request on the calling thread with a 2-second read timeout,
	 * independent of m_xTask. Returns Last-Modified in milliseconds since the epoch, 0 when the
	 * header is absent, and 0 on any I/O failure, including a malformed URL.
	 */
	public long getLastModifiedTime( String xURLString )
	{
		long liLastModified = 0;
		try
		{
			URL xURL = new URL(xURLString);
			HttpURLConnection xConnection = (HttpURLConnection)xURL.openConnection();
			xConnection.setUseCaches( false );
			xConnection.setAllowUserInteraction( false );
			xConnection.setRequestMethod( "HEAD" );
			xConnection.setReadTimeout( 2000 );
			xConnection.connect();
			liLastModified = xConnection.getLastModified();
			xConnection.disconnect();
		}
		catch( IOException xException )
		{
			Asura.OutputToDebugger.error("IO Error occurred when attempting to download '" + xURLString + "'", xException );
			onTaskCompleted(0, 0, false);
		}
		
		return liLastModified;
	}
	
	public boolean isConnected()
	{
		// Before any request, this, isFinished and hasErrorOccurred all return true, while
		// getStatus returns STATUS_SUCCESS.
		return m_xTask != null ? m_xTask.isConnected() : true;
	}
	
	public boolean isFinished()
	{
		return m_xTask != null ? m_xTask.isFinished() : true;
	}
	
	public boolean hasErrorOccurred()
	{
		return m_xTask != null ? m_xTask.hasErrorOccurred() : true;
	}
	
	public long getDataSize()
	{
		return m_xTask != null ? m_xTask.getResponseDataSize() : 0;
	}
	
	public long getBytesDownloaded()
	{
		return m_xTask != null ? m_xTask.getBytesDownloaded() : 0;
	}
	
	public long getBytesUploaded()
	{
		return m_xTask != null ? m_xTask.getBytesUploaded() : 0;
	}
	
	public float getPercentComplete()
	{
		return m_xTask != null ? m_xTask.getPercentComplete() : 0;
	}
	
	public int getStatus()
	{
		return m_xTask != null ? m_xTask.getStatus() : STATUS_SUCCESS;
	}
	
	public byte[] getResponseData()
	{
		return m_xTask != null ? m_xTask.getResponseData() : null;
	}
	
	/**
	 * Does nothing before the first request; otherwise it sets the stop flags on the current task.
	 */
	public void cancel( boolean bDeleteFile )
	{
		if( m_xTask != null )
		{
			m_xTask.stop( bDeleteFile );
		}
	}
	
	protected void onTaskStarted( long liTotalBytes )
	{
	}
	
	protected void onTaskUpdated( long liProgress, long liTotal )
	{
	}
	
	/**
	 * The base version only logs the hit count of an installed HttpResponseCache, which connect
	 * uses through setUseCaches(true); the class exists from API level 14, hence the version
	 * check.
	 */
	protected void onTaskCompleted( long liProgress, long liTotal, boolean bSuccess )
	{
		if( Build.VERSION.SDK_INT >= 14 )
		{
			HttpResponseCache cache = HttpResponseCache.getInstalled();
			if( cache != null )
			{
				Asura.OutputToDebugger.info("AsuraHttp.onTaskCompleted(): cache hit count = " + cache.getHitCount() );
			}	
		}
	}
	
	private static native void bufferResponseData( int iHandle, byte[] axResponseData, int iSize );

}
