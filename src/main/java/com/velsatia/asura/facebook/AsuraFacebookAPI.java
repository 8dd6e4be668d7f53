/*
 * Bridges a native engine to the Facebook Android SDK: static methods start logins, permission
 * requests, Graph API and FQL calls, and dialogs, and report back through native methods, mostly
 * onResult with a success flag. Most work is posted to the main activity's UI thread and finishes
 * later in SDK callbacks. The class shares static state: request ids queued while logged out, the
 * UiLifecycleHelper and the native-dialog callback. init must run before onActivityResult uses
 * that callback, and onCreate before share or the other lifecycle methods use the helper. A login
 * goes through requestLogin, then fetches the current user and drains the queued request ids.
 */
package com.velsatia.asura.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.model.OpenGraphAction;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraActivityWrapper;
import com.velsatia.asura.AsuraConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AsuraFacebookAPI
{
	/**
	 * Both ids are passed to the native side by registerID in init. Nothing else in the class
	 * reads these two constants.
	 */
	private static final int kFacebookCreatePendingUserRequestsDialog = 64206;
	private static final int kFacebookCreateUserRequestsDialog = 64207;

	/**
	 * Request ids that arrived while no session was open. handleRequests appends to it, and the
	 * status callback built in login(boolean) processes and clears it once a session opens.
	 */
	private static ArrayList<String> s_xPendingRequests = new ArrayList<String>();
	private static UiLifecycleHelper s_xUiHelper;
	private static FacebookDialog.Callback s_xDialogCallback;
	/**
	 * Bit flags that callers combine for hasPermissions and requestPermissions(int).
	 * getPermissionsForFlags turns them into permission names.
	 */
	private static final int kPermissionRead = (1 << 0);
	private static final int kPermissionPublish = (1 << 1);

	/* -------------------------- */
	
	private AsuraFacebookAPI(){}

	/* -------------------------- */

	public static void init()
	{
		// Both dialog ids are registered with the native side before any dialog result can arrive
		// through onActivityResult.
		registerID(kFacebookCreatePendingUserRequestsDialog);
		registerID(kFacebookCreateUserRequestsDialog);

		// initialise the dialog callback instance
		s_xDialogCallback = new FacebookDialog.Callback() {
			// Any error from a native dialog is reported as a failure.
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				onResult(false);
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				// A missing gesture counts as success, and only an explicit "cancel" fails. For
				// example "post" gives true, null gives true and "cancel" gives false.
				String gesture = FacebookDialog.getNativeDialogCompletionGesture(data);
				boolean success = (gesture == null) || (!gesture.equals("cancel"));
				onResult(success);
			}
		};
	}

	/* -------------------------- */
	
	public static void login()
	{
		// Interactive login, so the SDK may show its login UI.
		login(true);
	}

	/**
	 * Tries a login without UI and returns whether the active session is open at this moment. If
	 * the session was not already open, the login is only posted to the UI thread, so the value
	 * returned may not reflect its outcome yet.
	 */
	public static boolean retrieveLogin()
	{
		AsuraFacebookAPI.login(false);
		return Session.getActiveSession().isOpened();
	}

	/**
	 * Reacts only to opened and closed states, so other states reported by the session produce no
	 * onResult. On open, the user fetch is posted before the queued ids are processed, and each id
	 * posts its own request.
	 */
	public static void login(boolean bAllowUI)
	{
		requestLogin(
				bAllowUI,
				new Session.StatusCallback() {
					public void call(Session session, SessionState state, Exception exception) {
						if (state.isOpened()) {
							retrieveAndSetCurrentUser();

							for (int i = 0; i < s_xPendingRequests.size(); i++) {
								processRequest(s_xPendingRequests.get(i));
							}
							// Cleared after the loop so the same ids are not fetched again on a
							// later open callback.
							s_xPendingRequests.clear();

						} else if (state.isClosed()) {
							onResult(false);
						}
					}
				}
		);
	}

	/**
	 * Posts a /me request to the UI thread. On success it stores the user id and the session's
	 * access token natively and then reports success. On error it only logs and reports failure.
	 */
	private static void retrieveAndSetCurrentUser()
	{
		Asura.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {
				Request.GraphUserCallback callback = new Request.GraphUserCallback() {
					public void onCompleted(GraphUser user, Response response) {
						if (response.getError() != null) {
							Asura.OutputToDebugger.error("Facebook retrieveAndSetCurrentUser returned error: " + response.getError().getErrorMessage());
							onResult(false);
						} else {
							setCurrentUserID(user.getId());
							setCurrentUserAccessToken(Session.getActiveSession().getAccessToken());
							onResult(true);
						}
					}
				};

				Request.newMeRequest(Session.getActiveSession(), callback).executeAsync();
			}
		});
	}

	/**
	 * Three cases. An already open session gets the callback at once on the caller's thread, with
	 * no onNewLogin. A null or closed session is replaced by a new active session. Any other
	 * session is reused. In the last two cases the open is posted to the UI thread.
	 */
	private static void requestLogin(final boolean bAllowUI, final Session.StatusCallback xStatusCallback)
	{
		Session xActiveSession = Session.getActiveSession();

		if (xActiveSession != null && xActiveSession.isOpened())
		{
			xStatusCallback.call(xActiveSession, xActiveSession.getState(), null);
			Asura.OutputToDebugger.info("Already logged into Facebook.");
		}
		else
		{
			if (xActiveSession == null || xActiveSession.isClosed())
			{
				xActiveSession = new Session(Asura.getMainActivity());
				Session.setActiveSession(xActiveSession);
			}

			Asura.OutputToDebugger.info("Logging into Facebook.");
			Asura.getMainActivity().runOnUiThread(new Runnable() {
				public void run() {
					Session.openActiveSession(Asura.getMainActivity(), bAllowUI,
							new Session.StatusCallback() {
								public void call(Session xSession, SessionState xSessionState,
										Exception xException) {

									// onNewLogin fires only for an open without an exception
									// through this path. It runs before the caller's callback,
									// which receives every state change.
									if(xSessionState.isOpened() && xException == null)
										onNewLogin();

									xStatusCallback.call(xSession, xSessionState, xException);
								}
							}
					);
				}
			});
		}
	}

	/**
	 * Needs an active session. It clears the cached token and resets the native user id and token
	 * to empty strings.
	 */
	public static void logout()
	{
		Session.getActiveSession().closeAndClearTokenInformation();
		setCurrentUserID("");
		setCurrentUserAccessToken("");
	}

	public static boolean isLoggedIn()
	{
		// False both when no session exists and when one exists but is not open.
		Session xActiveSession = Session.getActiveSession();
		return xActiveSession != null && xActiveSession.isOpened();
	}

	// returns true if any request ids were given.
	public static boolean handleRequests(String xRequestIdParams)
	{
		if (xRequestIdParams != null)
		{
			// Splits the comma-separated ids, so "12,34" gives "12" and "34". An empty string
			// yields a single empty id.
			String[] axRequestIdSplit = xRequestIdParams.split(",");
			// Logged in means the ids are fetched now. Otherwise they wait in s_xPendingRequests
			// until the next successful login.
			if (AsuraFacebookAPI.isLoggedIn()) {
				for (int i = 0; i < axRequestIdSplit.length; ++i) {
					processRequest(axRequestIdSplit[i]);
				}
			} else {
				for (int i = 0; i < axRequestIdSplit.length; ++i) {
					s_xPendingRequests.add(axRequestIdSplit[i]);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns "" when the property is missing or not a String.
	 */
	private static String getPropertyAsString(GraphObject graphObject, String property) {
		String returnString = "";
		try {
			if (graphObject.getProperty(property) != null)
				returnString = (String) graphObject.getProperty(property);
		} catch (java.lang.ClassCastException e) {
			// The value is non-null here, because casting null never throws.
			Object obj = graphObject.getProperty(property);
			Asura.OutputToDebugger.error("AsuraFacebookAPI: error extracting graph object property '" + property + "': " + e + ". Object class: '" + obj.getClass() + "'");
		}

		return returnString;
	}

	/**
	 * A null id does nothing and reports nothing. Otherwise a GET for the request object is
	 * posted, and its fields go to onRequestReceived, with an empty string for each one that is
	 * absent.
	 */
	private static void processRequest(final String xRequestId)
	{
		if (xRequestId != null) {
			Asura.OutputToDebugger.info("Facebook Request Received, id: " + xRequestId);
			Asura.getMainActivity().runOnUiThread(new Runnable() {
				public void run() {
					Request.Callback xCallback = new Request.Callback() {
						public void onCompleted(Response xResponse) {
							GraphObject data = xResponse.getGraphObject();
							FacebookRequestError error = xResponse.getError();

							// Returned data takes precedence over an error. A response with
							// neither is logged as unknown, and no native callback is made in
							// either failure case.
							if (data != null) {
								String szMessage = getPropertyAsString(data, "message");
								String szTitle = getPropertyAsString(data, "title");
								String szFrom = "";
								try {
									// The "from" property is a JSONObject holding "name". Without
									// it, or on a JSONException, the sender stays "".
									if (data.getProperty("from") != null)
										szFrom = ((JSONObject) data.getProperty("from")).getString("name");
								} catch (JSONException e) {
									Asura.OutputToDebugger.error("AsuraFacebookAPI: JSONException extracting name from 'from' field: " + e);
								}
								String szData = "";
								if (data.getProperty("data") != null) {
									szData = getPropertyAsString(data, "data");
								}

								onRequestReceived(szTitle, szMessage, szFrom, szData);
							}
							else if(error != null) {
								Asura.OutputToDebugger.error("Facebook: Error retrieving request data for ID '" + xRequestId + "': " + error);
							}
							else {
								Asura.OutputToDebugger.error("Facebook: Unknown error retrieving request data for ID '" + xRequestId + "'.");
							}
						}
					};

					// The request id itself is the Graph path.
					Request xRequest = new Request(Session.getActiveSession(), xRequestId, null, HttpMethod.GET, xCallback);
					Request.executeBatchAsync(xRequest);
				}
			});
		}
	}

	/**
	 * Deletes a request by id on the calling thread and only logs the outcome. It never calls
	 * onResult.
	 */
	private static void deleteRequest(final String xRequestId)
	{
		Request.Callback xCallback = new Request.Callback() {
			public void onCompleted(Response xResponse) {
				if (xResponse.getError() != null) {
					Asura.OutputToDebugger.error("Facebook deleteRequest returned error: " + xResponse.getError().getErrorMessage());
				} else {
					Asura.OutputToDebugger.info("Facebook Request '" + xRequestId + "' deleted");
				}
			}
		};

		Request xRequest = new Request(Session.getActiveSession(), xRequestId, null, HttpMethod.DELETE, xCallback);
		Request.executeBatchAsync(xRequest);
	}

	/**
	 * Like deleteRequest, but it runs on the UI thread and reports the outcome through onResult. A
	 * null id returns without any callback.
	 */
	public static void deleteRequestSignallingResult(final String xRequestId)
	{
		if (xRequestId != null) {
			Asura.OutputToDebugger.info("Attempting delete of Facebook Request, id: " + xRequestId);
			Asura.getMainActivity().runOnUiThread(new Runnable() {
				public void run() {
					Request.Callback xCallback = new Request.Callback() {
						public void onCompleted(Response xResponse) {
							if (xResponse.getError() != null) {
								Asura.OutputToDebugger.error("Facebook deleteRequestSignallingResult returned error: " + xResponse.getError().getErrorMessage());
								onResult(false);
							} else {
								Asura.OutputToDebugger.info("Facebook Request '" + xRequestId + "' deleted");
								onResult(true);
							}
						}
					};

					Request xRequest = new Request(Session.getActiveSession(), xRequestId, null, HttpMethod.DELETE, xCallback);
					Request.executeBatchAsync(xRequest);
				}
			});
		}
	}

	/* -------------------------- */

	private static List<String> getPermissionsForFlags(int iFlags)
	{
		// The argument only sets the starting capacity. The flags decide the contents. For
		// example, flags 3 give publish_actions, publish_stream and user_likes (publish first, as
		// the first entry decides the request type), and flags 0 give an empty list.
		ArrayList<String> xRequiredPermissions = new ArrayList<String>(iFlags);

		if (((iFlags & kPermissionRead) != 0))
		{
			// needed to query the pages the user likes
			xRequiredPermissions.add("user_likes");
		}

		if ((iFlags & kPermissionPublish) != 0)
		{
			xRequiredPermissions.add(0, "publish_actions");
			xRequiredPermissions.add(1, "publish_stream");
		}

		return xRequiredPermissions;
	}

	public static boolean hasPermissions(int iFlags)
	{
		// Flags 0 give an empty list, and containsAll of an empty list is true, so no permissions
		// counts as already granted.
		return Session.getActiveSession().getPermissions().containsAll(getPermissionsForFlags(iFlags));
	}

	public static void requestPermissions(int iFlags)
	{
		requestPermissions(getPermissionsForFlags(iFlags), null);
	}

	/**
	 * An empty list only logs and then returns. Neither the given callback nor onResult is ever
	 * invoked in that case.
	 */
	public static void requestPermissions(final List<String> xPermissions, final Session.StatusCallback xCallback)
	{
		String szMessage = "Requesting permissions: ";
		for (String szPermission : xPermissions) {
			szMessage += szPermission + " ";
		}

		Asura.OutputToDebugger.info(szMessage);

		if (xPermissions.size() != 0)
		{
			Session.StatusCallback xFinalCallback = xCallback;

			// With no caller callback, the result is reported directly as success when the session
			// is open and there is no exception.
			if (xFinalCallback == null) {
				xFinalCallback = new Session.StatusCallback() {
					public void call(Session session, SessionState state, Exception exception) {
						onResult(state.isOpened() && exception == null);
					}
				};
			}
			final Session.StatusCallback xLocalCallback = xFinalCallback;

			// If we already have the permissions (or are not logged in) the callback is called straight away
			if(!Session.getActiveSession().getPermissions().containsAll(xPermissions)
					&& Session.getActiveSession().getState().isOpened())
			{
				Session.StatusCallback xNewCallback = new Session.StatusCallback() {
					public void call(Session xSession, SessionState xSessionState, Exception xException)
					{
						// onNewPermissions fires only when every requested permission was granted.
						// Otherwise the missing ones are logged, and the caller's callback runs
						// either way with the session's state.
						if (xSession.getPermissions().containsAll(xPermissions)) {
							onNewPermissions();
						} else {
							String szMessage = "Couldn't get permissions: ";
							for (String szPermission : xPermissions) {
								if (!xSession.getPermissions().contains(szPermission)) {
									szMessage += szPermission + " ";
								}
							}

							Asura.OutputToDebugger.warn(szMessage);
						}

						// The session from the callback becomes the active one before the caller's
						// callback reads Session.getActiveSession().
						Session.setActiveSession(xSession);
						xLocalCallback.call(xSession, xSessionState, xException);
					}
				};

				Session.NewPermissionsRequest xPermissionRequest = new Session.NewPermissionsRequest(Asura.getMainActivity(), xPermissions).setCallback(xNewCallback);

				// The first permission decides whether this is a publish or a read request
				String xPermission = xPermissions.get(0);
				// Checks only the first entry. For example ["publish_stream"] is a publish request
				// and ["user_likes"] is a read request, so a mixed list is sent as whatever its
				// first entry implies.
				boolean bIsPublishRequest = xPermission.startsWith("publish") || xPermission.startsWith("manage") || xPermission.startsWith("create");

				if (bIsPublishRequest) {
					Session.getActiveSession().requestNewPublishPermissions( xPermissionRequest );
				} else {
					Session.getActiveSession().requestNewReadPermissions( xPermissionRequest );
				}
			}
			else {
				// Reached when the permissions are already held or the session is not open. The
				// exception is null either way, so callers that check only the exception go on to
				// make their Graph call.
				xLocalCallback.call(Session.getActiveSession(), Session.getActiveSession().getState(), null);
			}
		}
	}

	/* -------------------------- */
	
	// Query if the user has liked the page with the specified pageID
	// result should come back on the platform result
	public static void doesLike(final String szPageId)
	{
		// First ensures user_likes, then queries /me/likes/{pageId}. A non-empty "data" list means
		// the page is liked: one entry gives true, and an empty or absent list gives false. A
		// missing response body also reports false.
		AsuraFacebookAPI.requestPermissions(
				Arrays.asList("user_likes"),
				new Session.StatusCallback() {
					public void call(Session session, SessionState state, Exception exception) {
						if (exception != null) {
							onResult(false);
						}
						else {
							final Request xRequest = Request.newGraphPathRequest(Session.getActiveSession(), "/me/likes/" + szPageId,
									new Request.Callback() {
										@Override
										public void onCompleted(Response response) {
											if (response != null && response.getGraphObject() != null)
											{
												GraphObjectList<GraphObject> pages = response.getGraphObject().getPropertyAsList("data", GraphObject.class);
												boolean bResult = false;

												if (pages != null && pages.size() > 0) {
													bResult = true;
												}

												onResult(bResult);
											}
											else
											{
												onResult(false);
											}
										}
									});

							// The request is built inside the permission callback but is executed
							// on the UI thread.
							Asura.getMainActivity().runOnUiThread(new Runnable() {
								public void run() {
									xRequest.executeAsync();
								}
							});
						}
					}
				}
		);
	}

	/* -------------------------- */

	public static boolean isOpenGraphSupported()
	{
		// Checks whether the installed Facebook app can present the Open Graph share dialog used
		// by share.
		return FacebookDialog.canPresentOpenGraphActionDialog(Asura.getAppContext());
	}
	
	/**
	 * xData must hold raw ARGB_8888 pixels, 4 bytes each, so 320 by 240 needs 307200 bytes.
	 * Android's copyPixelsFromBuffer throws if the buffer is shorter than the bitmap needs.
	 */
	public static void uploadScreenshot( byte[] xData, int iWidth, int iHeight, String szMessage)
	{
		Bitmap xBitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
		ByteBuffer xByteBuffer = ByteBuffer.wrap(xData);
		xBitmap.copyPixelsFromBuffer(xByteBuffer);

		uploadScreenshot(xBitmap, szMessage);
	}

	/**
	 * Ensures publish_stream, then posts the bitmap to me/photos on the UI thread. A long progress
	 * toast is shown while the upload runs, and a short result toast replaces it when it ends.
	 */
	public static void uploadScreenshot(final Bitmap xScreenshot, final String szMessage)
	{
		Asura.OutputToDebugger.info("Uploading screenshot to Facebook");
		AsuraFacebookAPI.requestPermissions(
				Arrays.asList("publish_stream"),
				new Session.StatusCallback() {
					public void call(Session session, SessionState state, Exception exception) {
						if (exception != null) {
							onResult(false);
						}
						else {
							Asura.getMainActivity().runOnUiThread(new Runnable() {
								public void run() {
									// create a status message to show uploading screenshot
									final Toast xStatusMessage = Toast.makeText(Asura.getAppContext(),	AsuraConfig.getResource("string", "text_uploading_screenshot"), Toast.LENGTH_LONG);

									Bundle xParams = new Bundle();
									xParams.putParcelable("picture", xScreenshot);
									// An empty message is left out of the post, but a null message
									// still passes this test and is put into the bundle.
									if (!"".equals(szMessage))
									{
										xParams.putString("message", szMessage);
									}

									Request xRequest = new Request(Session.getActiveSession(), "me/photos", xParams, HttpMethod.POST,
											new Request.Callback() {
												public void onCompleted(Response response) {
													// Reset the status message and display the result of the screenshot upload
													boolean bSuccess = (response.getError() == null);
													int iResourceId = AsuraConfig.getResource("string", (bSuccess) ? "text_uploading_screenshot_succeeded" : "text_uploading_screenshot_failed");

													// The engine gets the upload's one result once it ends.
													onResult(bSuccess);

													// The progress toast is cancelled before the result
													// toast is shown, so the two do not queue one after
													// the other.
													xStatusMessage.cancel();
													Toast.makeText(Asura.getAppContext(), iResourceId, Toast.LENGTH_SHORT).show();
												}
											});

									//display the upload progress message and upload the screenshot
									xStatusMessage.show();
									xRequest.executeAsync();
								}
							});
						}
					}
				}
		);
	}
	
	/* -------------------------- */

	static OpenGraphAction makeAction(String xObjectURL, String xActionProperty, String xActionType)
	{
		// Builds an action of the given type with one property pointing at the object URL. For
		// example, type "game:complete" with property "level" sets level to the URL.
		OpenGraphAction xReturnVal = OpenGraphAction.Factory.createForPost();
		xReturnVal.setType(xActionType);
		xReturnVal.setProperty(xActionProperty, xObjectURL);

		return xReturnVal;
	}

	/**
	 * Presents the native Open Graph dialog without checking login. The pending call is tracked by
	 * s_xUiHelper, so its outcome comes back through onActivityResult and s_xDialogCallback.
	 * onCreate must have created the helper first.
	 */
	public static void share(String xObjectURL, String xActionProperty, String xActionType)
	{
		Asura.OutputToDebugger.info("Sharing story via Facebook");

		FacebookDialog xShareDialog = new FacebookDialog.OpenGraphActionDialogBuilder(Asura.getMainActivity(), makeAction(xObjectURL, xActionProperty, xActionType), xActionType, xActionProperty).build();
		s_xUiHelper.trackPendingDialogCall(xShareDialog.present());
	}

	/**
	 * Logs in with UI if needed, then shows a web feed dialog with the given link fields. A closed
	 * session reports failure straight away.
	 */
	public static void shareLink(final String xURL, final String xName, final String xDescription, final String xCaption, final String xImageURL)
	{
		requestLogin( true,
				new Session.StatusCallback() {
					public void call(Session session, SessionState state, Exception exception) {
						if (state.isClosed())
						{
							onResult(false);
						}
						else if (state.isOpened())
						{
							final Bundle xParams = new Bundle();
							xParams.putString("link",        xURL);
							xParams.putString("name",        xName);
							xParams.putString("description", xDescription);
							xParams.putString("caption",     xCaption);
							xParams.putString("picture",     xImageURL);

							Asura.getMainActivity().runOnUiThread(new Runnable() {
								public void run() {
									WebDialog xFeedDialog =
											new WebDialog.FeedDialogBuilder(Asura.getMainActivity(), Session.getActiveSession(), xParams)
												.setOnCompleteListener(new WebDialog.OnCompleteListener() {
													public void onComplete(Bundle values, FacebookException error) {
														// A post counts as done only when no error occurred
														// and the dialog returned a post_id. Closing the
														// dialog without posting gives no post_id and so
														// reports false.
														boolean bSuccess = (error == null) && (values.containsKey("post_id"));
														onResult(bSuccess);
													}
												})
											.build();
									xFeedDialog.show();
								}
							});
						}
					}
				}
		);
	}

	public static void postStory(String xObjectURL, String xActionProperty, String xActionType)
	{
		postStory(makeAction(xObjectURL, xActionProperty, xActionType));
	}

	/**
	 * Ensures publish_actions, then posts the action to me/{type}, with the action itself as the
	 * request body. The request runs on the UI thread.
	 */
	public static void postStory(final OpenGraphAction xAction)
	{
		Asura.OutputToDebugger.info("Posting story via Facebook");
		AsuraFacebookAPI.requestPermissions(Arrays.asList("publish_actions"),
				new Session.StatusCallback() {
					public void call(Session session, SessionState state, Exception exception) {
						if (exception != null) {
							onResult(false);
						}
						else {
							// The action is posted under me/, with its type as the edge and the
							// action itself as the body.
							final Request xRequest = new Request(Session.getActiveSession(), "me/" + xAction.getType(), null, HttpMethod.POST );
							xRequest.setGraphObject(xAction);
							xRequest.setCallback(
								new Request.Callback() {
									public void onCompleted(Response response) {
										boolean bSuccess = response.getError() == null;

										Asura.OutputToDebugger.info(response.toString());

										if (!bSuccess) {
											// A non-zero user action message id is shown as a
											// toast string resource before the error is logged.
											if (response.getError().getUserActionMessageId() != 0)
											{
												int iResourceId = response.getError().getUserActionMessageId();
												Toast.makeText(Asura.getAppContext(), iResourceId, Toast.LENGTH_LONG).show();
											}

											Asura.OutputToDebugger.error("Error when posting story: " + response.getError());
										}

										onResult(bSuccess);
									}
								}
							);

							Asura.getMainActivity().runOnUiThread(new Runnable() {
								public void run() {
									xRequest.executeAsync();
								}
							});
						}
					}
				}
		);
	}

	/* -------------------------- */

 	public static void request(final String xTitle, final String xMessage, final String axRequestStringArray)
	{
		// Only the first two unpacked entries are used, for "to" and "data", so the packed string
		// must unpack to at least two elements.
		String[] axRequestStrings = Asura.unpackMungedStringArray(axRequestStringArray);

		final Bundle params = new Bundle();
		if (xTitle != null) { params.putString("title", xTitle);     }
		if (xMessage != null) { params.putString("message", xMessage); }
		if (axRequestStrings[0] != null) { params.putString("to",      axRequestStrings[0]); }
		if (axRequestStrings[1] != null) { params.putString("data",    axRequestStrings[1]); }

		Asura.getMainActivity().runOnUiThread(new Runnable() {
            public void run() {
				WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(Asura.getMainActivity(),
						Session.getActiveSession(),
						params))
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {

							// Both a cancellation and any other error report false. They differ
							// only in how they are logged.
							public void onComplete(Bundle values, FacebookException error) {
								if (error != null) {
									if (error instanceof FacebookOperationCanceledException) {
										Asura.OutputToDebugger.info("Request cancelled");
										onResult(false);
									} else {
										Asura.OutputToDebugger.error("Facebook returned error: " + error.toString());
										onResult(false);
									}
								} else {
									// A returned "request" id means the request was sent. Its
									// absence is treated as a cancellation.
									final String requestId = values.getString("request");

									if (requestId != null) {
										Asura.OutputToDebugger.info("Request sent");
										onResult(true);
									} else {
										Asura.OutputToDebugger.info("Request cancelled");
										onResult(false);
									}
								}
							}

						})
						.build();

				requestsDialog.show();
            }
        });
	}

	/* -------------------------- */

	public static void getFriendsList()
	{	
		// Runs one FQL query for the user's friends. It calls initialiseFriendList with the count,
		// then onFriendReceived for each friend, then finaliseFriendList, and finally reports
		// success.
		Asura.getMainActivity().runOnUiThread(new Runnable() {
            public void run() {
		        String xFacebookQuery = "SELECT uid, name, is_app_user, devices FROM user WHERE uid IN ( SELECT uid2 FROM friend WHERE uid1 = me() )";
		        
		        final Request.Callback xCallback = new Request.Callback() {
					public void onCompleted(Response xResponse) {
						if (xResponse.getError() != null)
						{
							Asura.OutputToDebugger.error("Facebook getFriendsList returned error: " + xResponse.getError().getErrorMessage());
							onResult(false);
						}
						else
						{
							Asura.OutputToDebugger.info("Facebook getFriendsList received: " + xResponse.toString());
							if(xResponse.getGraphObject() != null)
							{
								GraphObjectList<GraphObject> xRequestList = xResponse.getGraphObject()
										.getPropertyAsList("data", GraphObject.class);
								
								int iFriendCount = xRequestList.size();
								initialiseFriendList(iFriendCount);
								
								for (GraphObject xCurrentRequest : xRequestList)
								{
									GraphObjectList<GraphObject> xDevicesList = xCurrentRequest.getPropertyAsList("devices", GraphObject.class);
									boolean bHasPlatformApp = false;
									
									// A friend counts as having the platform app when any listed
									// device reports os "Android". The loop stops at the first
									// match.
									for (GraphObject xDevice : xDevicesList)
									{
										String xOS = xDevice.getProperty("os").toString();
										if (xOS.equals("Android"))
										{
											bHasPlatformApp = true;
											break;
										}
									}
									
									// is_app_user is compared as text, so only a value whose
									// string form is exactly "true" counts.
									onFriendReceived(xCurrentRequest.getProperty("uid").toString(), xCurrentRequest.getProperty("name").toString(),
											xCurrentRequest.getProperty("is_app_user").toString().equals("true"), bHasPlatformApp);
								}
								
								finaliseFriendList();
							}
							// Success is reported even when the response has no graph object. In
							// that case none of the friend-list callbacks run.
							onResult(true);
						}
					}
				};

				final Bundle xParams = new Bundle();
				xParams.putString("q", xFacebookQuery);

				// Query through fql (Facebook Query Language)
				final Request xRequest = new Request(Session.getActiveSession(),
						"/fql", xParams, HttpMethod.GET, xCallback);
				Request.executeBatchAsync(xRequest);
            }
        });		
	}

	public static void pollForRequests()
	{
        // Runs an FQL query for app requests sent to the current user for this app. Each row goes
        // to onRequestListEntryReceived, and then onResult(true) is reported.
        Asura.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {
				// The application id is concatenated into the query text. With id 123 this gives
				// "... WHERE app_id = 123 AND recipient_uid = me()".
				String xFacebookQuery = "SELECT message, sender_uid, request_id, data, app_id FROM apprequest WHERE app_id = " + Session.getActiveSession().getApplicationId().toString().concat(" AND recipient_uid = me()");
		        
		        final Request.Callback xCallback = new Request.Callback() {
					public void onCompleted(Response xResponse) {
						if (xResponse.getError() != null)
						{
							Asura.OutputToDebugger.error("Facebook pollForRequests returned error: " + xResponse.getError().getErrorMessage());
							onResult(false);
						}
						else
						{
							Asura.OutputToDebugger.info("Facebook pollForRequests received: " + xResponse.toString());
							if(xResponse.getGraphObject() != null)
							{
								GraphObjectList<GraphObject> xRequestList = xResponse.getGraphObject()
										.getPropertyAsList("data", GraphObject.class);
								for (GraphObject xCurrentRequest : xRequestList)
								{
									onRequestListEntryReceived(xCurrentRequest.getProperty("message").toString(), xCurrentRequest.getProperty("sender_uid").toString(), xCurrentRequest.getProperty("request_id").toString(), xCurrentRequest.getProperty("data").toString());
								}
							}
							onResult(true);
						}
					}
				};

				final Bundle xParams = new Bundle();
				xParams.putString("q", xFacebookQuery);

				// Query through fql (Facebook Query Language)
				final Request xRequest = new Request(Session.getActiveSession(),
						"/fql", xParams, HttpMethod.GET, xCallback);
				Request.executeBatchAsync(xRequest);
			}
		});		
	}

	/* -------------------------- */

	public static void onCreate()
	{
		// Creates the helper with no session status callback and restores its state from the
		// wrapper's saved bundle. This must run before the other lifecycle methods or share use
		// s_xUiHelper.
		s_xUiHelper = new UiLifecycleHelper(Asura.getMainActivity(), null);
		s_xUiHelper.onCreate( AsuraActivityWrapper.getSavedInstanceState() );
	}

	public static void onResume()
	{
		s_xUiHelper.onResume();
	}

	public static void onPause()
	{
		s_xUiHelper.onPause();
	}

	public static void onActivityResult(int iRequestCode, int iResultCode)
	{
		// The intent is looked up by request code from the activity wrapper. Results of native
		// dialogs are routed to s_xDialogCallback, which init creates.
		s_xUiHelper.onActivityResult(iRequestCode, iResultCode, AsuraActivityWrapper.retrieveIntentForAPI(iRequestCode), s_xDialogCallback);
	}

	public static void onSaveInstanceState(Bundle outState)
	{
		// The state is saved into the bundle supplied by the activity wrapper.
		s_xUiHelper.onSaveInstanceState( AsuraActivityWrapper.getOutInstanceState() );
	}

	public static void onDestroy()
	{
		s_xUiHelper.onDestroy();
	}

	/* -------------------------- */
	
	private static native void registerID(int iMessageID);
	
	/**
	 * These two receive the user id and access token after a login, and empty strings on logout.
	 */
	private static native void setCurrentUserID(String szUserID);
	private static native void setCurrentUserAccessToken(String szAccessToken);

	// called with 'true' if success, 'false' otherwise (i.e. if action was cancelled)
	private static native void onResult(boolean bSuccess);
	/**
	 * Called after a successful open in requestLogin, and after all requested permissions were
	 * granted, respectively.
	 */
	private static native void onNewLogin();
	private static native void onNewPermissions();
	/**
	 * Receives title, message, sender name and data of one fetched request, each an empty string
	 * when missing.
	 */
	private static native void onRequestReceived( String xTitle, String xMessage, String xFrom, String xData);
	private static native void onFriendReceived( String szUid, String szName, boolean bIsAppUser, boolean bHasPlatform);
	private static native void onRequestListEntryReceived (String szMessage, String szSenderUid, String szRequestId, String szData);
	/**
	 * Called with the friend count before any onFriendReceived, and finaliseFriendList after the
	 * last one.
	 */
	private static native void initialiseFriendList(int iFriendCount);
	private static native void finaliseFriendList();
}
