/*
 * Collects leaderboard score records into five parallel lists and hands them out as fresh arrays.
 * The leaderboard fetcher calls add once for each score it processes, then passes this object to
 * its listener. Index i in every list describes the same score.
 */
package com.velsatia.asura.googleplay.gameservices;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

import java.util.ArrayList;

public class AsuraGoogleLeaderboardScores
{
	//--------------------------------------------------------------------------
	// Member variables
	//--------------------------------------------------------------------------
	private ArrayList<Long> m_liRanks = new ArrayList<Long>();
	private ArrayList<Long> m_liScores = new ArrayList<Long>();
	private ArrayList<String> m_xNames = new ArrayList<String>();
	private ArrayList<String> m_xTags = new ArrayList<String>();
	private ArrayList<String> m_xPlayerIDs = new ArrayList<String>();


	//--------------------------------------------------------------------------
	// INFO ABOUT DATA SETE
	//--------------------------------------------------------------------------
	int getSize()
	{
		// The ranks list stands for all five because add appends to every list together, so they
		// always have equal length.
		return(m_liRanks.size());
	}


	//--------------------------------------------------------------------------
	// DATA SET
	//--------------------------------------------------------------------------
	long[] getRanks()
	{
		// Each getter builds a new array on every call, so changing a returned array leaves the
		// stored lists untouched.
		return(getLongListAsPrimitive(m_liRanks));
	}


	long[] getScores()
	{
		return(getLongListAsPrimitive(m_liScores));
	}


	String[] getNames()
	{
		return(getStringListAsArray(m_xNames));
	}


	String[] getTags()
	{
		return(getStringListAsArray(m_xTags));
	}


	String[] getPlayerIDs()
	{
		return(getStringListAsArray(m_xPlayerIDs));
	}


	//--------------------------------------------------------------------------
	// CONVERSION HELPERS
	//--------------------------------------------------------------------------
	private long[] getLongListAsPrimitive(ArrayList<Long> axObjArray)
	{
		long[] aliReturn = new long[axObjArray.size()];
		for(int i=0; i < axObjArray.size(); i++)
		{
			// Unboxing cannot meet null here, since add only stores autoboxed primitive long
			// values.
			aliReturn[i] = axObjArray.get(i);
		}
		return(aliReturn);
	}


	String[] getStringListAsArray(ArrayList<String> xList)
	{
		String[] xArray = new String[xList.size()];
		// The target array is sized to the list exactly, so toArray fills xArray itself rather
		// than allocating another.
		xList.toArray(xArray);
		return(xArray);
	}


	//--------------------------------------------------------------------------
	// DATA MANIPULATION
	//--------------------------------------------------------------------------
	/**
	 *	Adds the information from the input score record to the internal data store
	 *
	 * @param xScore
	 * 	The score to add to the record
	 *
	 */
	public void add(LeaderboardScore xScore)
	{
		// One entry goes to each list per call, with no duplicate check, so adding the same score
		// twice yields two entries.
		m_liRanks.add(xScore.getRank());
		m_liScores.add(xScore.getRawScore());
		m_xNames.add(xScore.getScoreHolderDisplayName());
		m_xTags.add(xScore.getScoreTag());
		m_xPlayerIDs.add(xScore.getScoreHolder().getPlayerId());
	}
}
