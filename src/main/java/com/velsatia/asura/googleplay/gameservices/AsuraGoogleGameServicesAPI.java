/*
 * Connects a native game engine to Google Play Game Services through a GameHelper, exposing static
 * entry points for sign-in, leaderboards, friends and achievements. initialise creates the
 * leaderboard fetcher map and then, on the UI thread, the GameHelper with a listener. onStart and
 * onStop forward activity lifecycle events to that helper. Sign-in outcomes are stored in shared
 * preferences, which decide whether the next start connects automatically, and are reported to
 * native code through the native callbacks. Most operations are skipped unless the helper exists
 * and is signed in. Screens are launched with the request code from getAPIID, and their results
 * come back through handleActivityResult.
 */
package com.velsatia.asura.googleplay.gameservices;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraActivityWrapper;
import com.velsatia.asura.AsuraLib;
import com.velsatia.asura.AsuraSharedPreferences;
import com.velsatia.asura.googleplay.gameservices.util.GameHelper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class AsuraGoogleGameServicesAPI
{
// Constants
    private static final String xDISPLAY_SIGN_IN_PROMPT = "GooglePlusSignInHasBeenPromptedBefore";
    /**
     * Preference key recording whether the last sign-in ended in success; autoConnect passes it to
     * setConnectOnStart, so after a failure or sign-out the next start does not connect on its
     * own.
     */
    private static final String xWAS_USER_SIGNED_IN = "GooglePlusSignWasUserSignedIn";

// Member attributes
    private static GameHelper s_xGameHelper = null;
    /**
     * Non-null while an unlock batch is running and cleared in onPostExecute; unlockAchievements
     * calls that arrive meanwhile are dropped, not queued.
     */
    static AsyncTask<String, Void, Boolean> s_xUnlockAchievementsTask = null;
    /**
     * Passed as the force-reload argument of the achievements load, so the first successful load
     * fetches fresh data and later loads may use cached data.
     */
    private static boolean s_bIsFirstAchievementsLoad = true;
    /**
     * Fetchers keyed by caller handle and reused across calls; the map is created in initialise,
     * so fetchLeaderboardData needs initialise to have run first.
     */
    private static HashMap<Integer, AsuraGoogleLeaderboardFetcher> s_xLeaderboardFetchers = null;
    /**
     * True from the start and again each time autoConnect begins; the listener sets it false once
     * sign-in succeeds or fails.
     */
    private static boolean s_bIsInitialising = true;
    /**
     * Gates only debugLog output; messages sent straight to Asura.OutputToDebugger are written
     * regardless.
     */
    private static boolean s_bEnableDebugLog = false;
    
////////////////////////////////////////////////////////////////////////////////////////////////////
    private static void debugLog(final String xMessage)
    {
        if (s_bEnableDebugLog)
        {
            Asura.OutputToDebugger.info(xMessage);
        }
    }
    
////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void initialise()
    {
        Asura.OutputToDebugger.info("Initialising Asura Google Game Services API");

        // Created synchronously, before the GameHelper, so the fetcher map exists as soon as
        // initialise returns even though the helper does not yet.
        s_xLeaderboardFetchers = new HashMap<Integer, AsuraGoogleLeaderboardFetcher>();
        // initialise returns before this runnable runs, so isSignedIn and the other guarded calls
        // see a null helper until it has executed.
        Asura.getMainActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                s_xGameHelper = new GameHelper(Asura.getMainActivity(), GameHelper.CLIENT_GAMES);
                // Registering the listener is what routes sign-in results to the native
                // onConnectionSuccess and onConnectionFail callbacks.
                s_xGameHelper.setup(s_xGameHelperListener);
                s_xGameHelper.enableDebugLog(AsuraLib.isDebugOutputEnabled());
            }
        });
    }
    
////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void onStart()
    {
        autoConnect();
    }
    
////////////////////////////////////////////////////////////////////////////////////////////////////
    private static void autoConnect()
    {	
        if (s_xGameHelper != null)
        {
            Asura.OutputToDebugger.info("Starting Google Services Auto-Sign-in process");
            // Reset here so isInitialising reports true again until the listener reports the
            // outcome of this attempt.
            s_bIsInitialising = true;
            debugLog((isAutomaticSignInEnabled() ? "Enabling" : "Disabling")+" automatic sign-in.");
            // Must be set before onStart below, since the helper's onStart is what acts on it; on
            // a first launch the stored flag is false, so no automatic connection is requested
            // until some sign-in has succeeded.
            s_xGameHelper.setConnectOnStart(isAutomaticSignInEnabled());
            s_xGameHelper.onStart(Asura.getMainActivity());
        }
    }

/////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void onStop()
    {
        if (s_xGameHelper != null)
        {
            Asura.OutputToDebugger.info("Starting Google Services Auto-Sign-out process");
            s_xGameHelper.onStop();
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean isAutomaticSignInEnabled()
    {
        // Defaults to false, so a fresh install never connects automatically.
        return AsuraSharedPreferences.getBooleanValue(xWAS_USER_SIGNED_IN, false);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean shouldShowSignInPrompt()
    {
        // Defaults to true, so the prompt is scheduled until displaySignInPrompt has stored false.
        final boolean bDisplaySignInPrompt = AsuraSharedPreferences.getBooleanValue(xDISPLAY_SIGN_IN_PROMPT, true);
        Asura.OutputToDebugger.info((bDisplaySignInPrompt ? "  " : "  Not ")+"scheduling sign-in prompt.");
        return bDisplaySignInPrompt;
    }
    
////////////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean isInitialising()
    {
        return s_bIsInitialising;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean isSignedIn()
    {
        // Reports false while the GameHelper has not been created yet.
        return (s_xGameHelper != null ? s_xGameHelper.isSignedIn() : false);
    }
    
////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void signIn(final boolean bIsManualSignIn)
    {
        debugLog("Starting Sign-in ("+(bIsManualSignIn ? "Manual Sign-in" : (isAutomaticSignInEnabled() ? "Automatic Sign-in Allowed" : "Automatic Sign-in Disabled"))+")");

        Asura.getMainActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A manual sign-in goes straight to the helper's user-initiated flow;
                // s_xGameHelper is not null-checked on either path, unlike most other methods.
                if (bIsManualSignIn)
                {
                    debugLog("Starting Google Services Manual Sign-in process");
                    s_xGameHelper.beginUserInitiatedSignIn();
                }
                else
                {
                    debugLog("First time connecting, flagging NetLink Manager as Active.");
                    // autoConnect re-reads the stored flag, so whether this path asks for a
                    // connection depends on a previous successful sign-in.
                    autoConnect();
                }
            }
        });
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
    private static GameHelper.GameHelperListener s_xGameHelperListener = new GameHelper.GameHelperListener()
    {
        @Override
        public void onSignInFailed()
        {
            // The error is only logged when the helper exists; the preference update and native
            // callback below happen either way.
            if (s_xGameHelper != null)
            {
                final GameHelper.SignInFailureReason xReason = s_xGameHelper.getSignInError();
                debugLog("  Failed to connected to Google Game Services: "+((xReason == null) ? "No Error" : xReason.toString()));
            }
            
            // The flag is cleared before native code is notified, so native code querying
            // isAutomaticSignInEnabled during the callback sees the new value; s_bIsInitialising
            // is cleared last, so isInitialising is still true during the callback.
            AsuraSharedPreferences.setBooleanValue(xWAS_USER_SIGNED_IN, false);
            onConnectionFail();
            s_bIsInitialising = false;
        }

        @Override
        public void onSignInSucceeded()
        {
            Asura.OutputToDebugger.info("  Connection to Google Game Services succeeded");
            // Same order as the failure case: the preference is stored first, native code is
            // notified, then initialisation is marked finished.
            AsuraSharedPreferences.setBooleanValue(xWAS_USER_SIGNED_IN, true);
            onConnectionSuccess();
            s_bIsInitialising = false;
        }
    };

////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void signOut()
    {
        if (s_xGameHelper != null)
        {
            Asura.getMainActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Asura.OutputToDebugger.info("Starting Google Services Sign-out process");
                    // Storing false after signing out keeps the next onStart from reconnecting the
                    // user automatically.
                    s_xGameHelper.signOut();
                    AsuraSharedPreferences.setBooleanValue(xWAS_USER_SIGNED_IN, false);
                    onDisconnected();
                }
            });
        }
    }
    
//////////////////////////////////////////////////////////////////////////////////////////////
    public static int getAPIID()
    {
        // Shared request code: used for startActivityForResult, for fetching the stored result
        // intent and as the request code handed to GameHelper.onActivityResult, so all of these
        // must stay in agreement.
        return 9001;
    }
    
//////////////////////////////////////////////////////////////////////////////////////////////
    public static GoogleApiClient getApiClient()
    {
        // Returns null until initialise's runnable has created the helper.
        return (s_xGameHelper == null ? null : s_xGameHelper.getApiClient());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
        public static boolean fetchLeaderboardData(final int iHandle, final String xLeaderboardID, final boolean bFriendsOnly, final int iNumRows)
    {
        // Fetchers are reused per handle, so the leaderboard ID and friends-only flag from the
        // first call for a handle are kept; for example, calling with handle 3 and "A" and then
        // with handle 3 and "B" reuses the fetcher built for "A".
        final AsuraGoogleLeaderboardFetcher xFetcher = getLeaderboardFetcher(iHandle, xLeaderboardID, bFriendsOnly);
        // Returns whatever fetchLeaderboards returns; the listener later converts the loaded
        // scores into index-aligned arrays for native code.
        return xFetcher.fetchLeaderboards(iNumRows, new AsuraOnAllScoresLoadedListener()
        {
            @Override
            public void onAllScoresLoaded(final int iHandle, final AsuraGoogleLeaderboardScores xScores)
            {
                debugLog("fetchLeaderboardData.onAllScoresLoaded ("+xScores.getSize()+" scores)");
                // The four arrays are passed in parallel, so index i of each describes the same
                // entry.
                onScoresLoaded(iHandle, xScores.getRanks(), xScores.getScores(), xScores.getNames(), xScores.getTags());
            }
            
            @Override
            public void onError(final int iHandle)
            {
                onScoresDownloadError(iHandle);
            }
        });
    }
    
////////////////////////////////////////////////////////////////////////////////////////////////////
    private static AsuraGoogleLeaderboardFetcher getLeaderboardFetcher(final int iHandle, final String xLeaderboardID,
            final boolean bFriendsOnly)
    {
        AsuraGoogleLeaderboardFetcher xFetcher = null;
        if (s_xLeaderboardFetchers.containsKey(iHandle))
        {
            xFetcher = s_xLeaderboardFetchers.get(iHandle);
        }
        else
        {
            xFetcher = new AsuraGoogleLeaderboardFetcher(iHandle, xLeaderboardID, bFriendsOnly);
            s_xLeaderboardFetchers.put(iHandle, xFetcher);
        }
        return xFetcher;
    } 

////////////////////////////////////////////////////////////////////////////////////////////////////
    native private static void onScoresLoaded(final int iHandle, long[] alRanks, long[] alScores,
            String[] axNames, String[] axTags);
    native private static void onScoresDownloadError(final int iHandle);

////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void handleActivityResult(final int iResultCode)
    {
        // The intent saved by the activity wrapper under this API's ID is passed on with the same
        // request code, so GameHelper can match it to the activity it started.
        final Intent xResultIntent = AsuraActivityWrapper.retrieveIntentForAPI(getAPIID());
        if (s_xGameHelper != null)
        {
            s_xGameHelper.onActivityResult(getAPIID(), iResultCode, xResultIntent);
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
    native private static void onFriendsDownloaded(final String[] axIDs, final String[] axNames);
    native private static void onFriendsDownloadError();
    
    public static boolean getFriends(final int iMaxFriends, final boolean bPlayedOnly,
            final boolean bForceReload)
    {
        // A new fetcher is made for every call, unlike leaderboard fetchers, which are cached by
        // handle.
        final AsuraGoogleFriendsFetcher xFetcher = new AsuraGoogleFriendsFetcher();
        return xFetcher.fetchFriends(iMaxFriends, bPlayedOnly, bForceReload, new AsuraOnAllFriendsLoadedListener()
        {
            @Override
            public void onFriendsLoaded(final AsuraGoogleFriends xFriends)
            {
                onFriendsDownloaded(xFriends.getIDs(), xFriends.getNames());
            }
            
            @Override
            public void onError()
            {
                onFriendsDownloadError();
            }
        });
    }
    
////////////////////////////////////////////////////////////////////////////////////////////////////
    native private static void onConnectionFail();
    native private static void onConnectionSuccess();
    native private static void onDisconnected();

////////////////////////////////////////////////////////////////////////////////////////////////////
    native public static String getDefaultLeaderboard();

////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void uploadScore(final String xLeaderboardID, final long lScore, final long lContext)
    {
        // When signed out, the score is silently discarded; nothing is queued for later.
        if ((s_xGameHelper != null) && (s_xGameHelper.isSignedIn()))
        {
            String xScoreTag = "";
            
            // The context is turned into its decimal text and URI-encoded before being used as the
            // score tag; for example, a context of 42 gives "42" and -5 gives "-5".
            xScoreTag = Uri.encode(xScoreTag + lContext);
            
            debugLog("Uploading score of " + lScore + " to " + xLeaderboardID + " with context data " + xScoreTag);
            
            // Fire-and-forget: the pending result is not awaited, so upload failures are not
            // reported to the caller.
            Games.Leaderboards.submitScore(s_xGameHelper.getApiClient(), xLeaderboardID, lScore, xScoreTag);
        }
    }
    
///////////////////////////////////////////////////////////////////////////////////////////////
    public static void unlockAchievement(final String xAchievementID)
    {
        if ((s_xGameHelper != null) && (s_xGameHelper.isSignedIn()))
        {
            Games.Achievements.unlock(s_xGameHelper.getApiClient(), xAchievementID);
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void unlockAchievements(final String[] axAchievementIDs)
    {
        debugLog("Unlocking "+axAchievementIDs.length+" achievements");
        // Nothing happens for an empty array, while a previous batch is still running, or when not
        // signed in; these calls are not retried later.
        if ((axAchievementIDs.length > 0 && s_xUnlockAchievementsTask == null) && (s_xGameHelper != null && s_xGameHelper.isSignedIn()))
        {
            s_xUnlockAchievementsTask = new AsyncTask<String, Void, Boolean>()
            {
                @Override
                protected Boolean doInBackground(final String... axAchievements)
                {
                    debugLog("  Loading list of achievements from g+");
                    final PendingResult<Achievements.LoadAchievementsResult> xPendingResult = Games.Achievements.load(s_xGameHelper.getApiClient(), s_bIsFirstAchievementsLoad);
                    // A blocking wait of up to 60 seconds, which is why this runs inside
                    // doInBackground on a worker thread rather than on the UI thread.
                    final Achievements.LoadAchievementsResult xResult = xPendingResult.await(60, TimeUnit.SECONDS);
                    final Boolean bSucceeded;
                    final int iStatus = xResult.getStatus().getStatusCode();
                    // On a non-OK status the result is released and no achievement in the batch is
                    // unlocked.
                    if (iStatus != GamesStatusCodes.STATUS_OK)
                    {
                        Asura.OutputToDebugger.warn("Failed to get achievements: "+ GamesStatusCodes.getStatusString(iStatus));

                        xResult.release();
                        bSucceeded = false;
                    }
                    else
                    {
                        // Cleared only on success, so a failed first load still forces a reload on
                        // the next attempt.
                        s_bIsFirstAchievementsLoad = false;

                        debugLog("  "+axAchievements.length+" achievements returned from server.");
                        final AchievementBuffer xBuffer = xResult.getAchievements();
                        // Each requested ID is searched for in the loaded buffer and the inner
                        // loop stops at the first match; IDs absent from the buffer are skipped
                        // silently. For example, requesting a and b, where a is already unlocked
                        // and b is a locked standard achievement, unlocks only b.
                        for (String xID : axAchievements)
                        {
                            for (Achievement xAchievement : xBuffer)
                            {
                                if (xAchievement.getAchievementId().equals(xID))
                                {
                                    // Only standard achievements not already unlocked are unlocked
                                    // here; incremental ones fall into the else branch and are
                                    // logged as already unlocked.
                                    if (xAchievement.getType() == Achievement.TYPE_STANDARD
                                            && xAchievement.getState() != Achievement.STATE_UNLOCKED)
                                    {
                                        debugLog("  Unlocking "+xAchievement.getAchievementId());
                                        Games.Achievements.unlock(s_xGameHelper.getApiClient(), xAchievement.getAchievementId());
                                    }
                                    else
                                    {
                                        debugLog("  Achievement "+xAchievement.getAchievementId()+" already unlocked");
                                    }

                                    break;
                                }
                            }
                        }

                        // Closed after both loops finish, because the achievements read above are
                        // backed by this buffer.
                        xBuffer.close();
                        bSucceeded = true;
                    }

                    return bSucceeded;
                }

                @Override
                protected void onPostExecute(final Boolean xResult)
                {
                    // Runs on the UI thread for both success and failure, reopening the guard so
                    // the next unlockAchievements call can start a new batch.
                    s_xUnlockAchievementsTask = null;
                }
            };
            s_xUnlockAchievementsTask.execute(axAchievementIDs);
        }
    }
    
//////////////////////////////////////////////////////////////////////////////////////////////////
    public static void incrementAchievement(final String xAchievementID, final int iAmount)
    {
        if ((s_xGameHelper != null) && (s_xGameHelper.isSignedIn()))
        {
            // Sent without awaiting a result, and ignored entirely when not signed in.
            Games.Achievements.increment(s_xGameHelper.getApiClient(), xAchievementID, iAmount);
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void displayAchievements()
    {
        if ((s_xGameHelper != null) && (s_xGameHelper.isSignedIn()))
        {
            Asura.getMainActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Intent xIntent = Games.Achievements.getAchievementsIntent(s_xGameHelper.getApiClient());
                    // The achievements screen's result arrives later through handleActivityResult
                    // under the same request code.
                    Asura.getMainActivity().startActivityForResult(xIntent, getAPIID());
                }
            });
        }
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void displayLeaderboard(final String xLeaderboardID)
    {
        if ((s_xGameHelper != null) && (s_xGameHelper.isSignedIn()))
        {
            Asura.getMainActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Intent xIntent = Games.Leaderboards.getLeaderboardIntent(s_xGameHelper.getApiClient(), xLeaderboardID);
                    // Uses the same request code as the other screens, so all their results flow
                    // through handleActivityResult.
                    Asura.getMainActivity().startActivityForResult(xIntent, getAPIID());
                }
            });
        }
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void displayLeaderboards()
    {
        if ((s_xGameHelper != null) && (s_xGameHelper.isSignedIn()))
        {
            Asura.getMainActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Intent xIntent = Games.Leaderboards.getAllLeaderboardsIntent(s_xGameHelper.getApiClient());
                    // Shows the list of every leaderboard instead of a single one, again under the
                    // shared request code.
                    Asura.getMainActivity().startActivityForResult(xIntent, getAPIID());
                }
            });
        }
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void displaySignInPrompt(final String xMessage, final String xButtonYes, final String xButtonNo)
    {
        // The preference is stored false before the dialog appears, so the prompt counts as shown
        // even if the user cancels it or answers no.
        if ((s_xGameHelper != null) && (!s_xGameHelper.isSignedIn()))
        {
            debugLog("  Prompting to sign in");
            AsuraSharedPreferences.setBooleanValue(xDISPLAY_SIGN_IN_PROMPT, false);

            Asura.getMainActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final DialogInterface.OnCancelListener xOnCancel = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface xDialog)
                        {
                        }
                    };
                    final DialogInterface.OnClickListener xOnYesListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Yes starts the manual sign-in path, which uses the helper's
                            // user-initiated flow instead of the stored auto-sign-in flag.
                            signIn(true);
                        }
                    };
                    final DialogInterface.OnClickListener xOnNoListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                        }
                    };
                    // The dialog is shown with an empty title; the cancel and no handlers do
                    // nothing, so only yes changes state.
                    Asura.displayAlertDialog(Asura.getMainActivity(), "", xMessage, xOnCancel, xButtonYes,
                            xOnYesListener, xButtonNo, xOnNoListener);
                }
            });
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void displaySignOutPrompt(final String xMessage, final String xButtonYes, final String xButtonNo)
    {
        // Offered only while signed in, the opposite condition from the sign-in prompt.
        if ((s_xGameHelper != null) && (s_xGameHelper.isSignedIn()))
        {
            debugLog("  Prompting to sign out");

            Asura.getMainActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final DialogInterface.OnCancelListener xOnCancel = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface xDialog)
                        {
                        }
                    };
                    final DialogInterface.OnClickListener xOnYesListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Yes does not sign out here; it hands the decision to native code
                            // through requestSignOut.
                            requestSignOut();
                        }      
                    };
                    final DialogInterface.OnClickListener xOnNoListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                        }
                    };
                    Asura.displayAlertDialog(Asura.getMainActivity(), "", xMessage, xOnCancel, xButtonYes,
                            xOnYesListener, xButtonNo, xOnNoListener);
                }
            });
        }
    }
    native static private void requestSignOut();
    static void resetAchievements()
    {
    }
 
    /**
     * Callback contract for the friends fetcher: exactly one of these is expected per fetch, with
     * onFriendsLoaded passing index-aligned IDs and names.
     */
    public interface AsuraOnAllFriendsLoadedListener
    {
        void onFriendsLoaded(AsuraGoogleFriends xFriends);
        void onError();
    }

    /**
     * The handle is passed back so native code can match loaded scores or errors to the
     * fetchLeaderboardData call that requested them.
     */
    public interface AsuraOnAllScoresLoadedListener
    {
        void onAllScoresLoaded(int iHandle, AsuraGoogleLeaderboardScores xScores);
        void onError(int iHandle);
    }
}
