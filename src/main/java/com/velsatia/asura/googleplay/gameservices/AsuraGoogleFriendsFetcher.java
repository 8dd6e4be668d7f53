/*
 * Loads the signed-in player's friends from Google Play Games and reports the accumulated
 * AsuraGoogleFriends to one listener. The friends come either from friend-scoped scores on the
 * default leaderboard or from the invitable-players list, fetched in pages of at most 25 on an
 * AsyncTask. fetchFriends stores the request in fields, and a non-null m_xFriends marks a fetch in
 * progress, so a second call is refused until it finishes. Both paths end in shutdown, which calls
 * onFriendsLoaded or onError and then clears m_xFriends so a new fetch can start.
 */
package com.velsatia.asura.googleplay.gameservices;

import android.os.AsyncTask;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.velsatia.asura.Asura;

import java.util.concurrent.TimeUnit;

public class AsuraGoogleFriendsFetcher {

    //------------------------------------------------------------------------------------------------------PUBLIC

    public boolean fetchFriends(int iMaxFriends,
                                boolean bPlayedOnly,
                                boolean bForceReload,
                                AsuraGoogleGameServicesAPI.AsuraOnAllFriendsLoadedListener xCallbackFunctor) {
        debugLog("fetchFriends");
        boolean bRetrieved = false;
        if(m_xFriends != null) {
            Asura.OutputToDebugger.warn("Already fetching friends!");
        } else {
            m_xCallbackFunctor = xCallbackFunctor;
            if(AsuraGoogleGameServicesAPI.isSignedIn()) {
                // iALL_FRIENDS (-1) becomes Integer.MAX_VALUE, so getNextBatchAmount then always
                // yields the page cap of 25.
                m_iTotalFriendsToGet = (iMaxFriends==iALL_FRIENDS)? Integer.MAX_VALUE : iMaxFriends;
                m_iFriendsLeftToGet = m_iTotalFriendsToGet;
                m_bPlayedOnly = bPlayedOnly;
                m_bForceReload = bForceReload;
                m_xFriends = new AsuraGoogleFriends();
                debugLog( "Getting " + ((iMaxFriends==iALL_FRIENDS)? "all" : iMaxFriends) + " friends" + (bPlayedOnly? " (Played Only)" : "") );

                if(m_bPlayedOnly) {
                    getLeaderboardFriends( AsuraGoogleGameServicesAPI.getDefaultLeaderboard() );
                } else {
                    getInvitableFriends();
                }

                // True only means a fetch was started; the friends arrive later through the
                // callback.
                bRetrieved = true;
            } else {
                Asura.OutputToDebugger.warn("Failed to retrieve friends list - user not signed in ");
            }
        }
        return bRetrieved;
    }

    //------------------------------------------------------------------------------------------------------PRIVATE
    private void getLeaderboardFriends(String xLeaderboardID) {
        debugLog("getLeaderboardFriends( " + xLeaderboardID + " )");

        AsuraGoogleLeaderboardFetcher xLeaderboardFetcher = new AsuraGoogleLeaderboardFetcher(0, AsuraGoogleGameServicesAPI.getDefaultLeaderboard(), true);
        // Ends through shutdown, as the invitable fetch does, so the next fetch can start.
        xLeaderboardFetcher.fetchLeaderboards( m_iFriendsLeftToGet, new AsuraGoogleGameServicesAPI.AsuraOnAllScoresLoadedListener() {
            @Override
            public void onAllScoresLoaded(int iHandle, AsuraGoogleLeaderboardScores xScores) {
                debugLog( "FriendsFetcher.onAllScoresLoaded (" + xScores.getSize() + " scores)" );
                m_xFriends.add(xScores);
                shutdown(true);
            }
            @Override
            public void onError(int iHandle) {
                shutdown(false);
            }
        } );
    }

    private void getInvitableFriends() {
        AsyncTask<Void, Void, Boolean> xFetchTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... axParams) {
                // The first page size is min(25, friends left), e.g. 10 for a request of 10
                // friends.
                int iFriendsToGet = getNextBatchAmount();
                int iLastAmountRetrieved = 0;
                debugLog("Retrieving batch of "+iFriendsToGet+" friends");
                PendingResult<Players.LoadPlayersResult> xPendingResult = Games.Players.loadInvitablePlayers( AsuraGoogleGameServicesAPI.getApiClient(), iFriendsToGet, m_bForceReload );
                boolean bSucceeded = true;
                // Each pass waits for one page, and xPendingResult is set again only when another
                // page is requested.
                while(xPendingResult!=null) {
                    // Blocks for up to 60 seconds, which this background thread can afford.
                    Players.LoadPlayersResult xLoadResult = xPendingResult.await(60, TimeUnit.SECONDS);
                    int iStatus = xLoadResult.getStatus().getStatusCode();
                    if (iStatus != GamesStatusCodes.STATUS_OK) {
                        Asura.OutputToDebugger.warn( "Failed to get invitable friends: " + GamesStatusCodes.getStatusString(iStatus) );
                        xLoadResult.release();
                        bSucceeded = false;
                        break;
                    } else {
                        PlayerBuffer xBuffer = xLoadResult.getPlayers();
                        xPendingResult = null;
                        // The code treats the buffer count as cumulative, covering every player
                        // loaded so far. For a total of 60, a first page of 25 leaves 35, and a
                        // later buffer of 50 leaves 10.
                        m_iFriendsLeftToGet = m_iTotalFriendsToGet - xBuffer.getCount();
                        debugLog("  Retrieved "+xBuffer.getCount()+" friends (Last retrieved: "+iLastAmountRetrieved+", Left to get: "+m_iFriendsLeftToGet+")");
                        // Clamped so no more than the requested total are added, even if the
                        // buffer holds more.
                        int iTotalToProcess = Math.min(m_iTotalFriendsToGet, xBuffer.getCount());

                        debugLog("  Processing " + (iTotalToProcess-iLastAmountRetrieved) + " friends");
                        // Only the entries new since the last page are added, e.g. indices 25 to
                        // 49 when the count grows from 25 to 50.
                        for (int i = iLastAmountRetrieved; i < iTotalToProcess; i++) {
                            Player xFriend = xBuffer.get(i);
                            m_xFriends.add(xFriend);
                            debugLog("      " + i + ": " + xFriend.getDisplayName() + " - " + xFriend.getPlayerId());
                        }

                        // Paging stops once nothing is left to get or the count did not grow since
                        // the previous page, meaning the server returned no more players.
                        if(m_iFriendsLeftToGet>0 && xBuffer.getCount() != iLastAmountRetrieved) {
                            iFriendsToGet = getNextBatchAmount();
                            debugLog("  Retrieving additional batch of "+iFriendsToGet+" friends");
                            xPendingResult = Games.Players.loadMoreInvitablePlayers(AsuraGoogleGameServicesAPI.getApiClient(), iFriendsToGet);
                        }
                        // Updated after the check above, because that check compares the new count
                        // with the previous one.
                        iLastAmountRetrieved = xBuffer.getCount();

                        // The buffer and result are released each pass; only the name and ID
                        // strings are kept in m_xFriends.
                        xBuffer.close();
                        xLoadResult.release();
                    }
                }
                return bSucceeded;
            }

            @Override
            protected void onPostExecute(Boolean xResult) {
                // Runs on the main thread, so the listener is called there.
                shutdown(xResult);
            }
        };
        xFetchTask.execute();
    }

    private void shutdown(boolean bSuccess) {
        if(bSuccess) {
            m_xCallbackFunctor.onFriendsLoaded( m_xFriends );
        } else {
            m_xCallbackFunctor.onError();
        }
        // Resetting these fields lets fetchFriends accept the next request.
        m_iFriendsLeftToGet = 0;
        m_xFriends = null;
    }

    private int getNextBatchAmount() {
        return Math.min(iMAX_FRIENDS_FROM_SERVER,m_iFriendsLeftToGet);
    }

    //---------------------------------------------------------------------------------------------------STATIC FUNCTS
    public static void debugLog(String xMessage) {
        // Logging stays off unless s_bEnableDebugLog is set to true.
        if(s_bEnableDebugLog) {
            Asura.OutputToDebugger.info(xMessage);
        }
    }

    //---------------------------------------------------------------------------------------------------PRIVATE VARS
    private static boolean s_bEnableDebugLog = false;
    private final static int iALL_FRIENDS = -1;
    /**
     * Largest page requested from the server at once.
     */
    private final static int iMAX_FRIENDS_FROM_SERVER = 25;

    /**
     * These fields are shared by fetchFriends, the background task and shutdown for the length of
     * one fetch.
     */
    int m_iFriendsLeftToGet = 0;
    int m_iTotalFriendsToGet = 0;
    boolean m_bPlayedOnly = false;
    boolean m_bForceReload = false;
    AsuraGoogleFriends m_xFriends = null;
    AsuraGoogleGameServicesAPI.AsuraOnAllFriendsLoadedListener m_xCallbackFunctor = null;
}
