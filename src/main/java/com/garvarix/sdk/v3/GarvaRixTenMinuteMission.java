/*
 * Times a mission that ends after m_totalSeconds of counted play: 600 seconds, or 60 in test mode.
 * Its state and elapsed seconds are kept in local storage so a later instance can resume them.
 * start either asks the server to begin progress or resumes tracking from stored seconds. update
 * is called repeatedly: it recomputes elapsed seconds from the wall clock, sends a track at each
 * interval boundary and completes the mission at the total. pause and resume move the start time
 * so that paused time is not counted.
 */
package com.garvarix.sdk.v3;

import org.json.JSONObject;

public class GarvaRixTenMinuteMission extends GarvaRixMission
{
    private final String SECONDS_KEY = "GarvaRixTenMinuteMissionData_Seconds";
    private final String STATE_KEY = "GarvaRixTenMinuteMissionData_State";
    
    private final String SERVICE_PROGRESS_START = "progress/start";
    private final String SERVICE_PROGRESS_TRACK = "progress/track";
    private final String SERVICE_PROGRESS_TRACK_BATCH = "progresses/track";
    private final String SERVICE_PROGRESS_COMPLETE = "progress/complete";
    
    /**
     * Progress is counted in whole intervals, so 600/60 gives ten steps of 10 percent each.
     */
    private final int TOTAL_SECONDS = 600;
    private final int INTERVAL = 60;
    
    private final int TEST_TOTAL_SECONDS = 60;
    private final int TEST_INTERVAL = 6;
    
    private int m_totalSeconds, m_interval;
    
    private long m_seconds;
    /**
     * m_startSeconds is the count already done when tracking began, and m_startTime is the
     * wall-clock second at which it began; elapsed seconds are m_startSeconds + now - m_startTime.
     */
    private int m_startSeconds;
    private long m_startTime;
    private State m_state;
    private boolean m_tracking;
    private long m_pauseTime;
    
    private enum State
    {
        INITIALIZE,
        START,
        TRACKING,
        COMPLETE,
    }
    
    protected GarvaRixTenMinuteMission(JSONObject aData, boolean aNewMission)
    {
        super(aData, aNewMission);
        
        m_totalSeconds = GarvaRix.instance().getTestMode() ? TEST_TOTAL_SECONDS : TOTAL_SECONDS;
        m_interval = GarvaRix.instance().getTestMode() ? TEST_INTERVAL : INTERVAL;
        
        // Restore a previously stored mission unless a new one is requested
        if (!aNewMission && GarvaRixLocalStorage.hasKey(STATE_KEY) && GarvaRixLocalStorage.hasKey(SECONDS_KEY))
        {
            m_seconds = GarvaRixLocalStorage.getInt(SECONDS_KEY, 0);
            // The stored ordinal indexes State.values(), so reordering the enum would change what
            // a stored state means.
            m_state = State.values()[GarvaRixLocalStorage.getInt(STATE_KEY, State.START.ordinal())];
        }
        else
        {
            // A new mission, or one with missing keys, wipes stored data first so stale seconds
            // from an earlier mission are not resumed.
            clear();
            m_seconds = 0;
            m_state = State.INITIALIZE;
        }

        m_tracking = false;
        
        GarvaRixIO.addBatch(SERVICE_PROGRESS_TRACK, SERVICE_PROGRESS_TRACK_BATCH);
    }
    
    public long getSeconds() { return m_seconds; }
    public boolean getTracking() { return m_tracking; }
    /**
     * Long integer division happens before the cap: with interval 60, 300 seconds give 10*300/60 =
     * 50, and 59 seconds give 9.
     */
    public float getProgress() { return Math.min(10 * m_seconds / m_interval, 100.0f); }
    
    @Override
    protected void start()
    {
        super.start();
        // COMPLETE has no case, so starting a finished mission does nothing beyond super.start().
        switch (m_state)
        {
            case INITIALIZE:
                sendProgressStart();
                break;
            case START:
                startTracking(0, 0);
                break;
            case TRACKING:
                // Resumes from the stored count, using m_seconds both as the shown count and as
                // the base for elapsed time.
                startTracking((int)m_seconds, (int)m_seconds);
                break;
        }
    }
    
    @Override
    protected void stop()
    {
        super.stop();
        m_tracking = false;
    }
    
    @Override
    protected void update()
    {
        if (m_tracking && m_state == State.TRACKING)
        {
            // Example: tracking began from 100 stored seconds at wall time 5000, so a reading of
            // 5030 gives 130.
            long newSeconds = m_startSeconds + GarvaRixUtil.currentTimeSeconds() - m_startTime;
            if (newSeconds != m_seconds)
            {
                long lastSeconds = m_seconds;
                m_seconds = newSeconds;
                
                // Below the total, a track is sent when the interval index rises; with interval
                // 60, going from 59 to 60 moves the index from 0 to 1. At or past the total, the
                // mission ends.
                if (newSeconds < m_totalSeconds)
                {
                    // Report progress once per interval
                    if (newSeconds / m_interval > lastSeconds / m_interval) sendTrack();
                    saveSeconds();
                }
                else
                {
                    // Matches the path in complete(). Stored keys are cleared so no later instance
                    // resumes this mission, then the completing hook runs before the server call.
                    m_state = State.COMPLETE;
                    clear();
                    m_tracking = false;
                    missionCompleting();
                    sendProgressComplete();
                }
            }
        }
    }
    
    @Override
    protected void clear()
    {
        super.clear();
        GarvaRixLocalStorage.deleteKey(SECONDS_KEY);
        GarvaRixLocalStorage.deleteKey(STATE_KEY);
    }
    
    @Override
    protected void pause()
    {
        super.pause();
        m_tracking = false;
        // With a pause at 1000 and a resume at 1030, resume adds 30 to m_startTime, so elapsed
        // time skips the pause.
        m_pauseTime = GarvaRixUtil.currentTimeSeconds();
    }
    
    @Override
    protected void resume()
    {
        super.resume();
        m_tracking = true;
        // Shift the start time by the paused duration so it is not counted
        m_startTime += GarvaRixUtil.currentTimeSeconds() - m_pauseTime;
    }
    
    /**
     * Returns the timing fields as JSON. A failed put keeps the entries added so far and still
     * returns the object.
     */
    protected JSONObject debugInfo()
    {
        JSONObject result = new JSONObject();
        
        try
        {
            result.put("StartSeconds", m_startSeconds);
            result.put("Seconds", m_seconds);
            result.put("StartTime", m_startTime);
            result.put("State", m_state.toString());
            result.put("Tracking", m_tracking);
            result.put("TotalSeconds", m_totalSeconds);
            result.put("Interval", m_interval);
            result.put("Progress", getProgress());
        
        }
        catch (Exception ignore) {}
        return result;
    }
    
    @Override
    protected void complete()
    {
        super.complete();
        // Only a mission being tracked can be completed early; in any other state only
        // super.complete() runs.
        if (m_state == State.TRACKING)
        {
            m_state = State.COMPLETE;
            clear();
            m_tracking = false;
            missionCompleting();
            sendProgressComplete();
        }
    }
    
    private void save()
    {
        GarvaRixLocalStorage.setInt(STATE_KEY, m_state.ordinal());
        saveSeconds();
    }
    
    private void saveSeconds()
    {
        GarvaRixLocalStorage.setInt(SECONDS_KEY, (int)m_seconds);
    }
    
    private void startTracking(int aSeconds, int aStartSeconds)
    {
        // Called from start and from the server's start reply. It saves TRACKING before
        // missionStarted, so a restart after this point resumes tracking instead of asking the
        // server again.
        m_startTime = GarvaRixUtil.currentTimeSeconds();
        m_startSeconds = aStartSeconds;
        m_seconds = aSeconds;
        m_tracking = true;
        m_state = State.TRACKING;
        save();
        missionStarted();
    }

    private void sendProgressStart()
    {
        JSONObject data = new JSONObject();
        try
        {
            data.put("PlayerId", GarvaRix.instance().getPlayer().getPlayerId());
            data.put("deviceUniqueIdentifier", GarvaRixDevice.getDeviceId());
            data.put("claimId", getClaimId());
        }
        catch (Exception ignore) {}

        // The reply arrives later through the listener, so the state may have left INITIALIZE by
        // the time it is handled.
        GarvaRix.instance().io().sendJson(SERVICE_PROGRESS_START, data, new GarvaRixIOResultListener()
            {
                @Override
                public void onIOResult(GarvaRixIOServiceType aType, String aService, String aContent, JSONObject aResult)
                {
                    handleProgressStartResult(aResult);
                }
            });
    }

    private void sendTrack()
    {
        JSONObject data = new JSONObject();
        try
        {
            data.put("PlayerId", GarvaRix.instance().getPlayer().getPlayerId());
            data.put("deviceUniqueIdentifier", GarvaRixDevice.getDeviceId());
            data.put("claimId", getClaimId());
            // Progress is sent in whole 10 percent steps: 125 seconds with interval 60 give 10*2 =
            // 20.
            data.put("totalProgress", 10 * Math.floor(m_seconds / m_interval));
            data.put("trackedOn", GarvaRixUtil.nowAsIso8601());
        }
        catch (Exception ignore) {}
        
        GarvaRix.instance().io().send(GarvaRixIOServiceType.MISSION, SERVICE_PROGRESS_TRACK, data);
    }
    
    private void sendProgressComplete()
    {
        JSONObject data = new JSONObject();
        try
        {
            data.put("PlayerId", GarvaRix.instance().getPlayer().getPlayerId());
            data.put("deviceUniqueIdentifier", GarvaRixDevice.getDeviceId());
            data.put("claimId", getClaimId());
        }
        catch (Exception ignore) {}

        GarvaRix.instance().io().send(GarvaRixIOServiceType.MISSION_COMPLETE, SERVICE_PROGRESS_COMPLETE, data);
    }
    
    private void handleProgressStartResult(JSONObject aResult)
    {
        // Replies that arrive after tracking has begun are ignored, so a repeated reply cannot
        // restart the timer.
        if (m_state != State.INITIALIZE) return;
        
        if (aResult.has("error"))
        {
            missionStartError(aResult);
        }
        else
        {
            // Server reports progress in percent; convert it to seconds
            int seconds = 0;
            // Example: totalProgress 50 with 600 total seconds gives 300. Without the field,
            // tracking starts from zero.
            if (aResult.has("totalProgress")) seconds = aResult.optInt("totalProgress") * m_totalSeconds / 100;
            startTracking(seconds, seconds);
        }
    }
}
