package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Plain stand-in for Google Play games' achievement buffer (not served here): a list of achievements. */
public class AchievementBuffer implements Iterable<Achievement>
{
	private final List<Achievement> m_xAchievements;

	AchievementBuffer(List<Achievement> xAchievements)
	{
		m_xAchievements = new ArrayList<Achievement>(xAchievements);
	}

	@Override
	public Iterator<Achievement> iterator()
	{
		return m_xAchievements.iterator();
	}

	public void close()
	{
	}
}
