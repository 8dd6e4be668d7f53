/*
 * Collects friends as two parallel lists of display names and player IDs, filled either one Player
 * at a time or in bulk from a leaderboard scores object, and returns them as fresh arrays. Every
 * add appends to both lists in step, so index i in the names and in the IDs refers to the same
 * friend.
 */
package com.velsatia.asura.googleplay.gameservices;

import com.google.android.gms.games.Player;

import java.util.ArrayList;

public class AsuraGoogleFriends {

    //------------------------------------------------------------------------------------------------------PUBLIC
    public int getSize() {
        // Counted from the names list; this equals the ID count because the add methods always
        // append to both lists together.
        return m_xDisplayNames.size();
    }

    public String[] getNames() {
        return getStringListAsArray(m_xDisplayNames);
    }

    public String[] getIDs() {
        return getStringListAsArray(m_xPlayerIDs);
    }

    //------------------------------------------------------------------------------------------------------PRIVATE
    private String[] getStringListAsArray(ArrayList<String> xList) {
        // The array is sized to the list, so toArray fills this array and returns it.
        String[] xArray = new String[xList.size()];
        xList.toArray(xArray);
        return xArray;
    }

    //------------------------------------------------------------------------------------------------------ADD
    public void add(Player xPlayer) {
        m_xDisplayNames.add(xPlayer.getDisplayName());
        m_xPlayerIDs.add(xPlayer.getPlayerId());
    }

    public void add(AsuraGoogleLeaderboardScores xScores) {
        final String[] axNames = xScores.getNames();
        final String[] axIDs = xScores.getPlayerIDs();
        // The loop assumes both returned arrays hold at least iSize entries.
        final int iSize = xScores.getSize();

        AsuraGoogleFriendsFetcher.debugLog("    Processing  "+iSize+" friends");

        for (int i = 0; i < iSize; i++) {
            m_xDisplayNames.add(axNames[i]);
            m_xPlayerIDs.add(axIDs[i]);
        }
    }

    //---------------------------------------------------------------------------------------------------PRIVATE VARS
    private ArrayList<String> m_xDisplayNames = new ArrayList<String>();
    private ArrayList<String> m_xPlayerIDs = new ArrayList<String>();
}
