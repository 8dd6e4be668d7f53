package com.velsatia.asura.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for the native engine library Asura_Android (C++, not part of this project).
 * The Shadow* classes beside it implement the project's native methods as Robolectric shadows;
 * each call is appended, with its arguments, to one journal and printed as one line. Answers stay
 * plain; a test may set the answer for its own case through answer().
 */
public final class Engine
{
	private static final List<String> s_xJournal = new ArrayList<String>();
	private static final Map<String, Object> s_xAnswers = new HashMap<String, Object>();

	private Engine()
	{
	}

	/** Records one native call, e.g. "AsuraLib.setKey(4, true)". */
	public static synchronized void log(String xCall, Object... axArgs)
	{
		StringBuilder xLine = new StringBuilder(xCall).append('(');
		for (int i = 0; i < axArgs.length; i++)
		{
			Object xArg = axArgs[i];
			if (i > 0)
			{
				xLine.append(", ");
			}
			if (xArg instanceof int[])
			{
				xLine.append(Arrays.toString((int[]) xArg));
			}
			else if (xArg instanceof float[])
			{
				xLine.append(Arrays.toString((float[]) xArg));
			}
			else if (xArg instanceof long[])
			{
				xLine.append(Arrays.toString((long[]) xArg));
			}
			else if (xArg instanceof byte[])
			{
				xLine.append(new String((byte[]) xArg));
			}
			else if (xArg instanceof Object[])
			{
				xLine.append(Arrays.toString((Object[]) xArg));
			}
			else
			{
				xLine.append(xArg);
			}
		}
		String xEntry = xLine.append(')').toString();
		s_xJournal.add(xEntry);
		System.out.println("[engine] " + xEntry);
	}

	/** The calls made so far, in order. */
	public static synchronized List<String> journal()
	{
		return new ArrayList<String>(s_xJournal);
	}

	/** Whether a call starting with this text (e.g. "AsuraLib.onResume(") was made. */
	public static synchronized boolean called(String xPrefix)
	{
		for (String xEntry : s_xJournal)
		{
			if (xEntry.startsWith(xPrefix))
			{
				return true;
			}
		}
		return false;
	}

	public static synchronized void clear()
	{
		s_xJournal.clear();
		s_xAnswers.clear();
	}

	/** Sets the answer of one native method ("Class.method") until clear(). */
	public static synchronized void answer(String xMethod, Object xValue)
	{
		s_xAnswers.put(xMethod, xValue);
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T> T reply(String xMethod, T xDefault)
	{
		return s_xAnswers.containsKey(xMethod) ? (T) s_xAnswers.get(xMethod) : xDefault;
	}

	/** A plain stable hash of a text, never 0 for a non-empty one. */
	public static int hash(String xText)
	{
		if (xText == null || xText.isEmpty())
		{
			return 0;
		}
		int iHash = xText.hashCode();
		return iHash != 0 ? iHash : 1;
	}
}
