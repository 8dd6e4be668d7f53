/*
 * Reports play time for a session as periodic tracking messages. Callers on any thread post start,
 * stop, pause or resume requests, and a later update call applies them and then decides whether a
 * heartbeat is due. process sets the heartbeat from server settings. Each message carries the
 * seconds played, excluding paused spans, sent through the GarvaRix IO object on the analytics
 * channel.
 */
package com.garvarix.sdk.v3;

import org.json.JSONObject;

public class GarvaRixAnalytics
{
	private final String SERVICE			= "gameActivity/track";
	private final String BATCH_SERVICE		= "gameActivities/track";

	private long m_interval 		= 60 * 1000;
	private long m_startTime;
	private long m_pauseTime;
	private long m_messageTime;
	private boolean m_pausedMessage;

	private GarvaRixAnalyticsState m_state 			= GarvaRixAnalyticsState.IDLE;
	private Action m_action 			= Action.NONE;

	protected GarvaRixAnalytics()
	{
		GarvaRixIO.addBatch(SERVICE, BATCH_SERVICE);
	}

	/**
	 * Each control call only records a request for the next update, and a later call overwrites an
	 * unapplied one, so pause then resume between two updates applies just the resume.
	 */
	public synchronized void start()
	{
		m_action = Action.START;
	}

	public synchronized void stop()
	{
		m_action = Action.STOP;
	}

	public synchronized void pause()
	{
		m_action = Action.PAUSE;
	}

	public synchronized void resume()
	{
		m_action = Action.RESUME;
	}
	
	public GarvaRixAnalyticsState getState()
	{
		return m_state;
	}

	protected void process(JSONObject aData, boolean aRequired)
	{
		JSONObject settings = aData.optJSONObject("settings");
		if (null != settings)
		{
			// The heartbeat comes in seconds: 30 gives 30000 ms, a missing key keeps 60 s, and 0
			// makes start, stop and pause do nothing.
			m_interval = settings.optInt("analyticsHeartBeat",60) * 1000;
		}
	}

	protected void update()
	{

		Action action;
		synchronized(this)
		{
			action = m_action;
			m_action = Action.NONE;
		}

		switch (action)
		{
		case START:
			doStart();
			break;

		case STOP:
			doStop();
		case PAUSE:
			doPause();
			break;

		case RESUME:
			doResume();
			break;

		default:
			break;
		}

		if (m_state!=GarvaRixAnalyticsState.IDLE)
		{
			long time = System.currentTimeMillis();

			// A heartbeat is due once more than the interval has passed since the last message of
			// any kind.
			if ((time-m_messageTime) > m_interval)
			{
				if (m_state==GarvaRixAnalyticsState.PAUSED)
				{
					// While paused, one message with the play time up to the pause is sent, and
					// doPause clears the flag so each pause reports once.
					if (!m_pausedMessage)
					{
						sendTrackingMessage(m_pauseTime-m_startTime);
						m_pausedMessage = true;
					}
				}
				else
				{
					sendTrackingMessage(time-m_startTime);
				}
			}
		}
	}

	protected JSONObject debugInfo()
	{
		JSONObject result = new JSONObject();
		try
		{
			result.put("Interval", m_interval);
			result.put("PausedMessage", m_pausedMessage);
			result.put("StartTime", m_startTime);
			result.put("PauseTime", m_pauseTime);
			result.put("MessageTime", m_messageTime);
			result.put("State", m_state.toString());

		} catch (Exception e) {}

		return result;
	}

	private void doStart()
	{
		if (m_interval>0)
		{
			if (GarvaRixDevice.getAnalyticsAllowed())
			{
				if (m_state==GarvaRixAnalyticsState.IDLE)
				{
					m_startTime = System.currentTimeMillis();
					m_state = GarvaRixAnalyticsState.TRACKING;

					sendTrackingMessage(0);
				}
			}
		}
	}

	private void doStop()
	{
		if (m_interval>0)
		{
			if (GarvaRixDevice.getAnalyticsAllowed())
			{
				if (m_state!=GarvaRixAnalyticsState.IDLE)
				{
					sendTrackingMessage((m_state == GarvaRixAnalyticsState.PAUSED ? m_pauseTime : System.currentTimeMillis()) - m_startTime);
					m_state = GarvaRixAnalyticsState.IDLE;
				}
			}
		}
	}

	private void doPause()
	{
		if (m_interval>0)
		{
			if (m_state == GarvaRixAnalyticsState.TRACKING)
			{
				m_pauseTime = System.currentTimeMillis();
				m_pausedMessage = false;
				m_state = GarvaRixAnalyticsState.PAUSED;
			}
		}
	}

	private void doResume()
	{
		if (m_state == GarvaRixAnalyticsState.PAUSED)
		{
			// Moving the start forward by the paused span keeps it out of play time: start at 0,
			// pause at 30 s and resume at 50 s give a start of 20 s, so at 80 s it reports 60 s.
			m_startTime += (System.currentTimeMillis() - m_pauseTime);
			m_state = GarvaRixAnalyticsState.TRACKING;
		}
	}

	private void sendTrackingMessage(long aMilliSeconds)
	{
		JSONObject data = new JSONObject();
		try
		{
			data.put("playerId", GarvaRix.instance().getPlayer().getPlayerId());
			data.put("secondsPlayed", (int)Math.floor(aMilliSeconds/1000));
			data.put("deviceUniqueIdentifier", GarvaRixDevice.getDeviceId());
			data.put("trackedOn", GarvaRixUtil.nowAsIso8601());
		}
		catch(Exception e) {}
		GarvaRix.instance().io().send(GarvaRixIOServiceType.ANALYTICS, SERVICE, data);
		m_messageTime = System.currentTimeMillis();
	}

	private enum Action
	{
		NONE,
		START,
		STOP,
		PAUSE,
		RESUME
	}
}
