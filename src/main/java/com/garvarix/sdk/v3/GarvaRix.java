/*
 * A single shared SDK object drives a server-backed mission lifecycle. init restores the stored
 * claim, builds the IO object with its queue and send callbacks, and can start a background loop.
 * Public calls such as startMission only record a pending action. doUpdate, run by that loop or by
 * update(), then consumes the action, checks connectivity, sends the init request once the device
 * lookup is done, and flushes the IO queue and ticks the mission when the state allows. Server
 * answers come back through handleInitResult, handleQueueMessage and handleSendMessage, which map
 * result codes to state changes and to events for the registered listeners. The claim id, busy
 * flag and claim mission type are mirrored in local storage, so a claim survives restarts.
 */
package com.garvarix.sdk.v3;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * There is one instance per process, reached through instance(). m_io and m_analytics stay null
 * until init runs, and most work happens in doUpdate, on whichever thread calls it.
 */
public class GarvaRix {

    /**
     * A pending request kept in m_action and consumed once per doUpdate tick. Each public call
     * overwrites the previous one, so startMission followed by completeMission before a tick
     * leaves only COMPLETE_MISSION to run.
     */
    private enum Action {
        NONE,
        START_MISSION,
        STOP_MISSION,
        COMPLETE_MISSION,
        REINITIALIZE
    }

    /**
     * Created lazily by instance(); the constructor is private, so this is the only instance.
     */
    static private GarvaRix m_instance = null;

    /**
     * Synchronized on the class, so two threads calling this at once cannot each construct an
     * instance.
     */
    static public synchronized GarvaRix instance() {
        if (m_instance == null) {
            m_instance = new GarvaRix();
        }

        return m_instance;
    }

    /**
     * Another name for instance(), returning the same object.
     */
    static public synchronized GarvaRix getInstance() {
        return GarvaRix.instance();
    }

    /**
     * Also used to build the error-log service path: "3.0.3" becomes "log/sdkAndroid_3_0_3" in
     * sendStateToServer.
     */
    public final String SDK_VERSION = "3.0.3";
    public final String SDK_TYPE = "Android";

    /**
     * Service path prefix; sendInit appends the device id to it.
     */
    private final String SERVICE_INIT = "sdk/init/";
    /**
     * Local storage keys for the three persisted claim fields, which are read in init and written
     * by newClaim, missionStarted and clearClaim.
     */
    private final String CLAIM_KEY = "GarvaRix_Claim";
    private final String CLAIM_BUSY_KEY = "GarvaRix_ClaimBusy";
    private final String CLAIM_MISSION_TYPE_KEY = "GarvaRix_ClaimMissionType";
    /**
     * Can be overridden by a system property. checkInternet replaces "$random$" with the current
     * time in milliseconds, so each ping uses a different URL.
     */
    private final String PING_ADDRESS = System.getProperty("garvarix.pingAddress", "http://www.sample-ping.example/java-sdk-ping.html?random=$random$");

    /**
     * Time in milliseconds at which the last ping finished, successful or not; doUpdate waits
     * m_checkInternetInterval after it before pinging again.
     */
    private long m_checkTime = 0;
    /**
     * Set while a ping thread runs, so checkInternet and doUpdate never start a second one at the
     * same time.
     */
    private boolean m_busyCheckingInternet;
    /**
     * While true, a doUpdate call spins in 100 ms sleeps before doing any work; pause() raises it
     * briefly.
     */
    private boolean m_updateWait;
    /**
     * True while doUpdate is inside its work body, cleared in a finally block; waitForUpdate polls
     * it.
     */
    private boolean m_updateBusy;
    /**
     * Starts true. handleSendMessage sets it false when an error arrives without a code, and only
     * a successful ping in checkInternet sets it back to true.
     */
    private boolean m_hasInternet;
    private boolean m_autoCheckInternet;
    /**
     * In milliseconds, 10000 by default; the setter clamps it to at least 100.
     */
    private int m_checkInternetInterval;
    private boolean m_testMode;
    private boolean m_autoStartMission;
    private boolean m_logErrorAtServer;
    /**
     * An empty string means there is no claim, which is what getHasMission and doStartMission
     * test.
     */
    private String m_claimId;
    /**
     * True once a mission has started on the current claim. It decides CONTINUE_CLAIM versus
     * NEW_CLAIM and is passed, negated, to createMission.
     */
    private boolean m_claimBusy;
    /**
     * The mission type stored with the claim; handleInitResult compares it with the server's type
     * to detect DIFFERENT_MISSION_TYPE.
     */
    private GarvaRixMissionType m_claimMissionType;
    private boolean m_logEnabled;
    /**
     * Sleep between loop iterations in milliseconds; the setter clamps it to at least 10.
     */
    private long m_updateInterval;
    private long m_sendTimeout;
    private Action m_action;
    /**
     * Stops init from being sent again while its answer is pending. setState(INITIALIZING) and a
     * discarded init answer both reset it.
     */
    private boolean m_hasSentInit;
    /**
     * The type of the mission to build, taken from the server's activeClaim; createMission
     * switches on it.
     */
    private GarvaRixMissionType m_missionType;
    /**
     * Lines are appended here only while m_logEnabled is true.
     */
    private String m_log;

    private List<GarvaRixInitListener> m_initListeners;
    private List<GarvaRixStartMissionListener> m_startMissionListeners;
    private List<GarvaRixCompleteMissionListener> m_completeMissionListeners;
    private List<GarvaRixStateChangedListener> m_stateChangedListeners;

    private GarvaRixStartMissionResult m_startMissionResult;
    private GarvaRixCompleteMissionResult m_completeMissionResult;
    private GarvaRixInitResult m_initResult;
    private GarvaRixPlayer m_player;
    private GarvaRixIO m_io;
    private GarvaRixAnalytics m_analytics;
    /**
     * The last server response that carried an activeClaim; it is passed whole to the mission
     * constructor.
     */
    private JSONObject m_missionData;
    private GarvaRixMission m_mission;
    private GarvaRixState m_state;
    private Thread m_updateThread;
    /**
     * While true, doUpdate skips all work, including the pending action.
     */
    private boolean m_paused;

    /**
     * m_hasInternet starts true, so the first init is sent without waiting for a ping.
     */
    private GarvaRix() {
        m_state = GarvaRixState.NONE;
        m_paused = false;
        m_busyCheckingInternet = false;
        m_updateWait = false;
        m_updateBusy = false;
        m_hasInternet = true;
        m_autoCheckInternet = true;
        m_checkInternetInterval = 10000;
        m_testMode = false;
        m_autoStartMission = true;
        m_logErrorAtServer = false;
        m_claimId = "";
        m_claimBusy = false;
        m_claimMissionType = GarvaRixMissionType.NONE;
        m_logEnabled = false;
        m_updateInterval = 200;
        m_sendTimeout = 20000;
        m_action = Action.NONE;
        m_hasSentInit = false;
        m_missionType = GarvaRixMissionType.NONE;
        m_log = "";

        m_initListeners = new ArrayList<>();
        m_startMissionListeners = new ArrayList<>();
        m_completeMissionListeners = new ArrayList<>();
        m_stateChangedListeners = new ArrayList<>();

        m_startMissionResult = GarvaRixStartMissionResult.NONE;
        m_completeMissionResult = GarvaRixCompleteMissionResult.NONE;
        m_initResult = GarvaRixInitResult.NONE;
        m_player = new GarvaRixPlayer();
        m_io = null;
        m_analytics = null;
        m_updateThread = null;
    }

    public void init(Context aContext, String anApiKey, String anApiSecret) {
        // Uses private preferences named "GarvaRix", with auto update on and test mode off.
        init(aContext, aContext.getSharedPreferences("GarvaRix", Context.MODE_PRIVATE), anApiKey, anApiSecret, true, false);
    }

    public void init(Context aContext, SharedPreferences aPreferences, String anApiKey, String anApiSecret, boolean anAutoUpdate, boolean aTestMode) {
        // init is ignored unless the state is NONE. It can therefore run again only after a failed
        // init has put the state back to NONE.
        if (m_state != GarvaRixState.NONE) return;

        // Storage must be initialized before the claim values below are read from it.
        GarvaRixLocalStorage.init(aPreferences);
        m_testMode = aTestMode;
        // The first listener receives answers to queued messages and the second receives direct
        // sends; both drop their answers while the IO is cancelled.
        m_io = new GarvaRixIO(anApiKey, anApiSecret, new GarvaRixIOResultListener() {
            @Override
            public void onIOResult(GarvaRixIOServiceType aType, String aService, String aContent, JSONObject aResult) {
                handleQueueMessage(aType, aService, aContent, aResult);
            }
        }, new GarvaRixIOResultListener() {
            @Override
            public void onIOResult(GarvaRixIOServiceType aType, String aService, String aContent, JSONObject aResult) {
                handleSendMessage(aType, aService, aContent, aResult);
            }
        });

        // Entering INITIALIZING clears m_hasSentInit, so the first tick that sees the device
        // lookup done sends init.
        setState(GarvaRixState.INITIALIZING);
        m_analytics = new GarvaRixAnalytics();

        m_claimId = GarvaRixLocalStorage.getString(CLAIM_KEY, "");
        m_claimBusy = GarvaRixLocalStorage.getBool(CLAIM_BUSY_KEY, false);
        m_claimMissionType = GarvaRixMissionType.find(GarvaRixLocalStorage.getInt(CLAIM_MISSION_TYPE_KEY, GarvaRixMissionType.NONE.getType()));

        // m_logEnabled defaults to false, so these lines are recorded only if setLogEnabled(true)
        // was called before init.
        if (m_logEnabled) {
            m_log += "[Local Storage] claim id=" + m_claimId + "\n"
                    + "[Local Storage] claim busy=" + String.valueOf(m_claimBusy) + "\n"
                    + "[Local Storage] claim mission type=" + m_claimMissionType.name() + "\n";
        }

        GarvaRixDevice.init(aContext);

        // With auto update, one background thread (kept for later inits) calls doUpdate() every
        // m_updateInterval milliseconds and swallows its exceptions. Without it, the host must
        // call update() itself.
        if (anAutoUpdate && m_updateThread == null) {
            // If doUpdate throws, that iteration's sleep is skipped, so the next doUpdate call
            // follows immediately.
            m_updateThread = new Thread() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            doUpdate();
                            sleep(m_updateInterval);
                        } catch (Exception ignored) {
                        }
                    }
                }
            };
            m_updateThread.start();
        }
    }

    /**
     * Pings on a new thread. Success sets m_hasInternet to true, and failure leaves it unchanged.
     * Either way the finish time is stored and the busy flag cleared. For example, with the
     * interval at 10000 and a failed ping at time t, doUpdate starts the next ping once more than
     * 10000 ms have passed since t.
     */
    public void checkInternet() {
        if (!m_busyCheckingInternet) {
            m_busyCheckingInternet = true;
            new Thread() {
                @Override
                public void run() {
                    HttpGet requestForTest = new HttpGet(PING_ADDRESS.replace("$random$", String.valueOf(System.currentTimeMillis())));

                    DefaultHttpClient client = new DefaultHttpClient();
                    try {
                        client.execute(requestForTest);
                        m_hasInternet = true;
                    } catch (Exception ignored) {

                    }
                    // Each ping creates its own client, which is shut down here after success or
                    // failure.
                    client.getConnectionManager().shutdown();

                    m_checkTime = System.currentTimeMillis();
                    m_busyCheckingInternet = false;
                }
            }.start();
        }
    }

    public synchronized void startMission() {
        // Only recorded; the start runs on the next doUpdate tick.
        m_action = Action.START_MISSION;
    }

    public void stopMission() {
        synchronized (this) {
            // A start that has not run yet is cancelled instead of queuing a stop. startMission
            // followed by stopMission before a tick leaves NONE, so nothing happens.
            if (m_action == Action.START_MISSION) {
                m_action = Action.NONE;
            } else {
                m_action = Action.STOP_MISSION;
            }
        }
    }

    public synchronized void completeMission() {
        m_action = Action.COMPLETE_MISSION;
    }

    public synchronized void reinitialize() {
        m_action = Action.REINITIALIZE;
    }

    public void update() {
        // Takes effect only when init did not start the update thread; otherwise the loop already
        // calls doUpdate.
        if (m_updateThread == null) {
            doUpdate();
        }
    }

    /**
     * Order matters here. m_paused is set while m_updateWait holds new ticks at the gate, and
     * in-flight sends are cancelled. waitForUpdate then lets a tick already past the gate finish.
     * Only after that is the active mission paused and storage saved, so no tick runs alongside
     * these steps.
     */
    public void pause() {
        m_updateWait = true;

        try {
            m_paused = true;

            if (m_io != null) {
                m_io.cancelSend();
            }
        } finally {
            m_updateWait = false;
        }

        waitForUpdate();

        // Only MISSION_ACTIVE is paused; every other state is left as it is.
        if (m_state == GarvaRixState.MISSION_ACTIVE) {
            m_mission.pause();
            setState(GarvaRixState.MISSION_PAUSED);
        }

        GarvaRixLocalStorage.save();
    }

    public void resume() {
        // Undoes pause(). m_paused is cleared last, so the next tick sees the restored state.
        if (m_state == GarvaRixState.MISSION_PAUSED) {
            m_mission.resume();
            setState(GarvaRixState.MISSION_ACTIVE);
        }

        m_paused = false;
    }

    ///// GETTERS / SETTERS /////

    public synchronized GarvaRixPlayer getPlayer() {
        return m_player;
    }

    public synchronized GarvaRixAnalytics getAnalytics() {
        return m_analytics;
    }

    public synchronized GarvaRixInitResult getInitResult() {
        return m_initResult;
    }

    public synchronized GarvaRixStartMissionResult getStartMissionResult() {
        return m_startMissionResult;
    }

    public synchronized GarvaRixCompleteMissionResult getCompleteMissionResult() {
        return m_completeMissionResult;
    }

    public synchronized boolean getHasInternet() {
        return m_hasInternet;
    }

    public synchronized boolean getAutoCheckInternet() {
        return m_autoCheckInternet;
    }

    public synchronized void setAutoCheckInternet(boolean aValue) {
        m_autoCheckInternet = aValue;
    }

    public synchronized int getCheckInternetInterval() {
        return m_checkInternetInterval;
    }

    public synchronized void setCheckInternetInterval(int aValue) {
        // For example, setCheckInternetInterval(50) stores 100.
        m_checkInternetInterval = Math.max(100, aValue);
    }

    public synchronized GarvaRixTenMinuteMission getTenMinuteMission() {
        // Returns the mission only when the type is TEN_MINUTE_MISSION and a mission object
        // exists; otherwise it returns null.
        if (m_missionType == GarvaRixMissionType.TEN_MINUTE_MISSION && m_mission != null) {
            return (GarvaRixTenMinuteMission) m_mission;
        }

        return null;
    }

    public synchronized GarvaRixState getState() {
        return m_state;
    }

    public synchronized boolean getHasMission() {
        // Reports whether a claim id is stored, not whether a mission object exists.
        return m_claimId.length() > 0;
    }

    public synchronized GarvaRixMissionType getMissionType() {
        return m_missionType;
    }

    public synchronized boolean getAutoStartMission() {
        return m_autoStartMission;
    }

    public synchronized void setAutoStartMission(boolean aValue) {
        m_autoStartMission = aValue;
    }

    public synchronized String getLog() {
        return m_log;
    }

    public synchronized boolean getLogEnabled() {
        return m_logEnabled;
    }

    public synchronized void setLogEnabled(boolean aValue) {
        m_logEnabled = aValue;
    }

    public synchronized boolean getTestMode() {
        return m_testMode;
    }

    public synchronized boolean getLogErrorAtServer() {
        return m_logErrorAtServer;
    }

    public synchronized void setLogErrorAtServer(boolean aValue) {
        m_logErrorAtServer = aValue;
    }

    public synchronized long getUpdateInterval() {
        return m_updateInterval;
    }

    public synchronized void setUpdateInterval(long aValue) {
        // For example, setUpdateInterval(0) stores 10.
        m_updateInterval = Math.max(10, aValue);
    }

    public synchronized long getSendTimeout() {
        return m_sendTimeout;
    }

    public synchronized void setSendTimeout(long aValue) {
        // Clamped to at least 100 ms.
        m_sendTimeout = Math.max(100, aValue);
    }

    ///// LISTENER METHODS /////

    public synchronized void addInitListener(GarvaRixInitListener aListener) {
        m_initListeners.add(aListener);

        if (m_initResult != GarvaRixInitResult.NONE) {
            aListener.onGarvaRixInit(new GarvaRixInitEvent(m_initResult));
        }
    }

    public synchronized void removeInitListener(GarvaRixInitListener aListener) {
        m_initListeners.remove(aListener);
    }

    public synchronized void addStartMissionListener(GarvaRixStartMissionListener aListener) {
        // Unlike init listeners, start, complete and state listeners get no replay of past
        // results.
        m_startMissionListeners.add(aListener);
    }

    public synchronized void removeStartMissionListener(GarvaRixStartMissionListener aListener) {
        m_startMissionListeners.remove(aListener);
    }

    public synchronized void addCompleteMissionListener(GarvaRixCompleteMissionListener aListener) {
        m_completeMissionListeners.add(aListener);
    }

    public synchronized void removeCompleteMissionListener(GarvaRixCompleteMissionListener aListener) {
        m_completeMissionListeners.remove(aListener);
    }

    public synchronized void addStateChangedListener(GarvaRixStateChangedListener aListener) {
        m_stateChangedListeners.add(aListener);
    }

    public synchronized void removeStateChangedListener(GarvaRixStateChangedListener aListener) {
        m_stateChangedListeners.remove(aListener);
    }

    ///// PROTECTED METHODS /////

    protected void missionStarted() {
        // Reports CONTINUE_CLAIM if the claim was already busy, else NEW_CLAIM. The busy flag is
        // then set and persisted, so any later start on this claim, even after a restart, reports
        // CONTINUE_CLAIM and builds the mission with aNewMission false.
        setState(GarvaRixState.MISSION_ACTIVE);
        onStartMissionEvent(m_claimBusy ? GarvaRixStartMissionResult.CONTINUE_CLAIM : GarvaRixStartMissionResult.NEW_CLAIM);
        m_claimBusy = true;
        GarvaRixLocalStorage.setBool(CLAIM_BUSY_KEY, true);
    }

    /**
     * A start failure while offline is reported as NO_INTERNET whatever the server said. The
     * mission is always discarded afterwards; its type stays unless a reinitialization is due.
     */
    protected void missionStartError(JSONObject aServerResult) {
        if (!m_hasInternet) {
            setState(GarvaRixState.IDLE);
            onStartMissionEvent(GarvaRixStartMissionResult.NO_INTERNET);
        } else {
            // A coded error is a server answer. An expired or already completed claim is cleared
            // and forces a reinitialization; any other code is reported as INVALID_PARAMETERS.
            if (aServerResult.has("code")) {
                switch (m_io.getCode(aServerResult)) {
                    case CLAIM_EXPIRED:
                    case ALREADY_COMPLETED:
                        clearClaim();
                        setState(GarvaRixState.REQUIRE_REINITIALIZE);
                        onStartMissionEvent(GarvaRixStartMissionResult.REQUIRE_REINITIALIZE);
                        break;
                    default:
                        setState(GarvaRixState.IDLE);
                        onStartMissionEvent(GarvaRixStartMissionResult.INVALID_PARAMETERS);
                        break;
                }
            } else {
                setState(GarvaRixState.IDLE);
                onStartMissionEvent(GarvaRixStartMissionResult.UNKNOWN_ERROR);
            }
        }

        removeMission(m_state == GarvaRixState.REQUIRE_REINITIALIZE);
    }

    protected void missionCompleting() {
        // Only changes the state; the server's answer is handled later in
        // handleMissionCompleteResult.
        setState(GarvaRixState.MISSION_COMPLETING);
    }

    protected JSONObject debugInfo() {
        // A snapshot of SDK fields for the error log. Exceptions from put are swallowed, so a
        // partial object can be returned.
        JSONObject result = new JSONObject();

        try {
            result.put("CheckTime", m_checkTime);
            result.put("BusyCheckingInterner", m_busyCheckingInternet);
            result.put("ClaimId", m_claimId);
            result.put("ClaimBusy", m_claimBusy);
            result.put("State", m_state.toString());
            result.put("AutoStartMission", m_autoStartMission);
            result.put("DeviceID", GarvaRixDevice.getDeviceId());
            result.put("AnalyticsAllowed", GarvaRixDevice.getAnalyticsAllowed());
            result.put("InitResult", m_initResult.toString());
            result.put("StartMissionResult", m_startMissionResult.toString());
            result.put("CompleteMissionResult", m_completeMissionResult.toString());
            result.put("HasInternet", m_hasInternet);
            result.put("AutoCheckInternet", m_autoCheckInternet);
            result.put("CheckInternetInterval", m_checkInternetInterval);
            result.put("HasMission", getHasMission());
            result.put("MissionType", m_missionType);
            result.put("TestMode", m_testMode);
        } catch (Exception ignored) {

        }

        return result;
    }

    /**
     * Bundles the debug info of the SDK, analytics, player and any ten-minute mission with the
     * failed request and its answer, and sends it to a "log/" service. handleSendMessage ignores
     * answers from "log/" services, so a failing log send does not log itself again.
     */
    protected void sendStateToServer(String aService, String aContent, JSONObject aResult) {
        JSONObject states = new JSONObject();

        try {
            states.put("GarvaRix", debugInfo());
            states.put("Analytics", m_analytics.debugInfo());
            states.put("Player", m_player.debugInfo());

            if (getTenMinuteMission() != null) {
                states.put("TenMinuteMission", getTenMinuteMission().debugInfo());
            }

            states.put("Result", aResult);
            states.put("Service", aService);
            states.put("Content", aContent);

            JSONObject data = new JSONObject();

            data.put("stackTrace", states.toString());
            data.put("message", aService);
            data.put("Level", "JAVA SDK ERROR");

            // The dots in the version become underscores, so the service is
            // "log/sdkAndroid_3_0_3".
            m_io.sendJson("log/sdkAndroid_" + SDK_VERSION.replace(".", "_"), data, null);
        } catch (Exception ignored) {

        }
    }

    /**
     * Synchronized, so lines appended from different threads are not lost in the string
     * concatenation.
     */
    protected void log(String aMessage) {
        synchronized (this) {
            if (m_logEnabled) m_log += aMessage + "\n";
        }
    }

    protected GarvaRixIO io() {
        return m_io;
    }

    ///// PRIVATE METHODS /////

    private void doUpdate() {
        // Holds here while pause() is setting its flags, so this tick then sees m_paused.
        while (m_updateWait) {
            try {
                Thread.sleep(100);
            } catch (Exception ignored) {

            }
        }

        if (!m_paused) {
            m_updateBusy = true;

            try {
                Action action;

                // Reading and clearing the action under the lock means a request made during this
                // tick is kept for the next one.
                synchronized (this) {
                    action = m_action;
                    m_action = Action.NONE;
                }

                // Pings only when offline, when no ping is running, when the interval has passed
                // since the last one and when auto checking is on.
                if (!m_hasInternet && !m_busyCheckingInternet && System.currentTimeMillis() - m_checkTime > m_checkInternetInterval && m_autoCheckInternet) {
                    checkInternet();
                }

                // An init that failed with NO_INTERNET left the state at NONE; once the connection
                // is back, init restarts by itself.
                if (m_hasInternet && m_initResult == GarvaRixInitResult.NO_INTERNET && m_state == GarvaRixState.NONE) {
                    setState(GarvaRixState.INITIALIZING);
                }

                // Waits for the device lookup. Without a device id, init ends with NO_DEVICE_ID
                // and the state returns to NONE. Otherwise init is sent once while online.
                if (m_state == GarvaRixState.INITIALIZING && GarvaRixDevice.getDone()) {
                    if (!GarvaRixDevice.getAvailable()) {
                        onInitEvent(GarvaRixInitResult.NO_DEVICE_ID);
                        setState(GarvaRixState.NONE);
                    } else if (m_hasInternet && !m_hasSentInit) {
                        sendInit();
                    }
                }

                switch (action) {
                    case START_MISSION:
                        doStartMission();
                        break;
                    case STOP_MISSION:
                        doStopMission();
                        break;
                    case COMPLETE_MISSION:
                        doCompleteMission();
                        break;
                    case REINITIALIZE:
                        doReinitialize();
                        break;
                }

                m_analytics.update();

                // The queue is flushed and the mission ticked only in IDLE and the mission states;
                // before init finishes or while a reinitialization is required, nothing is sent.
                switch (m_state) {
                    case NONE:
                    case INITIALIZING:
                    case REQUIRE_REINITIALIZE:
                    case FATAL_ERROR:
                        break;
                    default:
                        if (m_hasInternet) m_io.sendQueue();
                        if (m_mission != null) m_mission.update();
                        break;
                }
            } finally {
                m_updateBusy = false;
            }
        }
    }

    /**
     * Polls every 50 ms until the running doUpdate body has finished.
     */
    private void waitForUpdate() {
        while (m_updateBusy) {
            try {
                Thread.sleep(50);
            } catch (Exception ignored) {
            }
        }
    }

    private void sendInit() {
        // Set before sending, so the following ticks do not send init again while the answer is
        // pending.
        m_hasSentInit = true;
        m_io.send(SERVICE_INIT + GarvaRixDevice.getDeviceId(), new GarvaRixIOResultListener() {
            @Override
            public void onIOResult(GarvaRixIOServiceType aType, String aService, String aContent, JSONObject aResult) {
                handleInitResult(aResult);
            }
        });
    }

    /**
     * Listeners are copied under the lock and called outside it, so a listener can add or remove
     * listeners without disturbing the loop. The other three event methods work the same way.
     */
    private void onChangedState(GarvaRixState aNewState) {
        List<GarvaRixStateChangedListener> listeners;

        synchronized (this) {
            listeners = new ArrayList<>(m_stateChangedListeners);
        }

        GarvaRixStateChangedEvent event = new GarvaRixStateChangedEvent(aNewState);

        for (GarvaRixStateChangedListener listener : listeners) {
            listener.onGarvaRixStateChanged(event);
        }
    }

    private void onStartMissionEvent(GarvaRixStartMissionResult aResult) {
        // The result is stored before listeners run, so getStartMissionResult already matches what
        // they receive.
        m_startMissionResult = aResult;
        List<GarvaRixStartMissionListener> listeners;

        synchronized (this) {
            listeners = new ArrayList<>(m_startMissionListeners);
        }

        GarvaRixStartMissionEvent event = new GarvaRixStartMissionEvent(aResult);

        for (GarvaRixStartMissionListener listener : listeners) {
            listener.onGarvaRixStartMission(event);
        }
    }

    private void onCompleteMissionEvent(GarvaRixCompleteMissionResult aResult) {
        m_completeMissionResult = aResult;
        List<GarvaRixCompleteMissionListener> listeners;

        synchronized (this) {
            listeners = new ArrayList<>(m_completeMissionListeners);
        }

        GarvaRixCompleteMissionEvent event = new GarvaRixCompleteMissionEvent(aResult);

        for (GarvaRixCompleteMissionListener listener : listeners) {
            listener.onGarvaRixCompleteMission(event);
        }
    }

    private void onInitEvent(GarvaRixInitResult aResult) {
        m_initResult = aResult;
        List<GarvaRixInitListener> listeners;

        synchronized (this) {
            listeners = new ArrayList<>(m_initListeners);
        }

        GarvaRixInitEvent event = new GarvaRixInitEvent(aResult);

        for (GarvaRixInitListener listener : listeners) {
            listener.onGarvaRixInit(event);
        }
    }

    private void setState(GarvaRixState aNewState) {
        // Listeners are notified on every call, even when the state does not change.
        m_state = aNewState;

        switch (aNewState) {
            case INITIALIZING:
                m_hasSentInit = false;
                break;
        }

        onChangedState(aNewState);
    }

    /**
     * Resets the claim in memory and in storage, and drops queued mission and completion messages
     * so traffic for the old claim is not sent.
     */
    private void clearClaim() {
        m_claimId = "";
        m_claimBusy = false;
        m_claimMissionType = GarvaRixMissionType.NONE;

        GarvaRixLocalStorage.deleteKey(CLAIM_KEY);
        GarvaRixLocalStorage.deleteKey(CLAIM_BUSY_KEY);
        GarvaRixLocalStorage.deleteKey(CLAIM_MISSION_TYPE_KEY);

        m_io.removeFromQueue(GarvaRixIOServiceType.MISSION);
        m_io.removeFromQueue(GarvaRixIOServiceType.MISSION_COMPLETE);
    }

    private void newClaim(String aClaimId) {
        // Any earlier claim, and its queued messages, is removed first. The new claim starts not
        // busy.
        if (m_claimId.length() > 0) {
            clearClaim();
        }

        m_claimId = aClaimId;
        m_claimBusy = false;
        // Copies m_missionType, so callers must set the type before calling this.
        m_claimMissionType = m_missionType;

        GarvaRixLocalStorage.setString(CLAIM_KEY, aClaimId);
        GarvaRixLocalStorage.setBool(CLAIM_BUSY_KEY, false);
        GarvaRixLocalStorage.setInt(CLAIM_MISSION_TYPE_KEY, m_claimMissionType.getType());
    }

    /**
     * Only TEN_MINUTE_MISSION builds a mission; any other type returns false, which doStartMission
     * reports as UNKNOWN_TYPE.
     */
    private boolean createMission(boolean aNewMission) {
        boolean created;

        switch (m_missionType) {
            case TEN_MINUTE_MISSION:
                m_mission = new GarvaRixTenMinuteMission(m_missionData, aNewMission);
                created = true;
                break;
            default:
                created = false;
                break;
        }

        return created;
    }

    /**
     * With aClear false, the type is kept so a stopped mission can start again on the same claim.
     * With true, the mission is cleared and the type reset to NONE.
     */
    private void removeMission(boolean aClear) {
        if (m_mission != null) {
            if (aClear) {
                m_mission.clear();
            }

            m_mission = null;
        }

        if (aClear) {
            m_missionType = GarvaRixMissionType.NONE;
        }
    }

    private void doStartMission() {
        // Before init finishes, that is in INITIALIZING, and in any mission state, a start request
        // is dropped without an event.
        if (m_state == GarvaRixState.NONE || m_state == GarvaRixState.REQUIRE_REINITIALIZE) {
            onStartMissionEvent(GarvaRixStartMissionResult.NOT_INITIALIZED);
        } else if (m_state == GarvaRixState.IDLE) {
            if (!m_hasInternet) {
                onStartMissionEvent(GarvaRixStartMissionResult.NO_INTERNET);
            } else if (m_claimId.length() == 0) {
                onStartMissionEvent(GarvaRixStartMissionResult.NO_CLAIM);
            } else if (createMission(!m_claimBusy)) {
                // The state is set before start, so any state change made while the mission starts
                // replaces MISSION_STARTING rather than being overwritten by it.
                setState(GarvaRixState.MISSION_STARTING);
                m_mission.start();
            } else {
                onStartMissionEvent(GarvaRixStartMissionResult.UNKNOWN_TYPE);
            }
        }
    }

    private void doStopMission() {
        // The claim and its busy flag are kept, so a later start reports CONTINUE_CLAIM.
        if (m_state == GarvaRixState.MISSION_ACTIVE) {
            setState(GarvaRixState.IDLE);
            m_mission.stop();
            removeMission(false);
        }
    }

    private void doCompleteMission() {
        // The move to MISSION_COMPLETING comes through missionCompleting, not from here.
        if (m_state == GarvaRixState.MISSION_ACTIVE) {
            m_mission.complete();
        }
    }

    private void doReinitialize() {
        // Only REQUIRE_REINITIALIZE reacts; in any other state the request is dropped.
        switch (m_state) {
            case REQUIRE_REINITIALIZE:
                removeMission(true);
                setState(GarvaRixState.INITIALIZING);
                break;
        }
    }

    private void handleInitResult(JSONObject aResult) {
        // Init results that arrive after the state has moved away from INITIALIZING, or after a
        // cancel caused by pause(), are ignored so a stale answer cannot overwrite the current
        // state; the init request is re-armed, so it is sent again after resume().
        if (m_state != GarvaRixState.INITIALIZING || m_io.isCancelled()) {
            m_hasSentInit = false;
            return;
        }

        GarvaRixInitResult result;

        // Being offline takes precedence over the server's answer. Coded bad requests map to
        // specific results, and other errors become SERVER_ERROR.
        if (!m_hasInternet) {
            result = GarvaRixInitResult.NO_INTERNET;
        } else if (m_io.isBadRequest(aResult)) {
            switch (m_io.getCode(aResult)) {
                case PLAYER_NOT_ACTIVE:
                    result = GarvaRixInitResult.PLAYER_NOT_ACTIVE;
                    break;
                case DEVICE_NOT_ACTIVE:
                    result = GarvaRixInitResult.DEVICE_NOT_ACTIVE;
                    break;
                case MODEL_STATE_INVALID:
                    result = GarvaRixInitResult.INVALID_PARAMETERS;
                    break;
                default:
                    result = GarvaRixInitResult.UNKNOWN_SERVICE_ERROR;
                    break;
            }
        } else if (m_io.isError(aResult)) {
            result = GarvaRixInitResult.SERVER_ERROR;
        } else {
            // Analytics and player data are processed before the claim checks, so an empty player
            // can be detected.
            m_analytics.process(aResult, true);
            m_player.process(aResult, true);

            if (m_player.getEmpty()) {
                result = GarvaRixInitResult.UNKNOWN_PLAYER;
            } else if (aResult.has("activeClaim")) {
                m_missionData = aResult;

                JSONObject claim = aResult.optJSONObject("activeClaim");

                m_missionType = GarvaRixMissionType.find(claim.optInt("missionType"));

                if (m_claimId.equals(claim.optString("claimId"))) {
                    if (m_claimMissionType == m_missionType) {
                        if (m_claimBusy) {
                            result = GarvaRixInitResult.UNFINISHED_CLAIM;
                        } else {
                            result = GarvaRixInitResult.NEW_CLAIM;
                        }
                    } else {
                        result = GarvaRixInitResult.DIFFERENT_MISSION_TYPE;
                        // The id is passed by value before newClaim clears the field, so the same
                        // claim is stored again, now with the server's type and not busy.
                        newClaim(m_claimId);
                    }
                } else {
                    if (m_claimId.length() > 0) {
                        result = GarvaRixInitResult.EXPIRED_WITH_NEW_CLAIM;
                    } else {
                        result = GarvaRixInitResult.NEW_CLAIM;
                    }

                    newClaim(claim.optString("claimId"));
                }
            } else {
                // With no active claim on the server, a stored claim has expired and is removed.
                if (m_claimId.length() > 0) {
                    clearClaim();
                    result = GarvaRixInitResult.EXPIRED_WITH_NO_CLAIM;
                } else {
                    result = GarvaRixInitResult.NO_CLAIM;
                }
            }
        }

        GarvaRixState newState;

        // Failed inits return to NONE, so init can run again; every other result makes the SDK
        // IDLE.
        switch (result) {
            case NO_INTERNET:
            case INVALID_PARAMETERS:
            case UNKNOWN_PLAYER:
            case PLAYER_NOT_ACTIVE:
            case DEVICE_NOT_ACTIVE:
            case SERVER_ERROR:
            case UNKNOWN_SERVICE_ERROR:
                newState = GarvaRixState.NONE;
                break;
            default:
                newState = GarvaRixState.IDLE;
                break;
        }

        // When online, analytics starts and the queue is flushed first. The new state and the init
        // event arrive only when the queue reports done.
        if (m_hasInternet) {
            m_analytics.start();

            m_io.sendQueue(new GarvaRixIOQueueDoneListener() {
                @Override
                public void onQueueDone(boolean aResult) {
                    setState(newState);
                    onInitEvent(result);
                }
            });
        } else {
            setState(newState);
            onInitEvent(result);
        }
    }

    protected void handleQueueMessage(GarvaRixIOServiceType aType, String aService, String aContent, JSONObject aResult) {
        // Answers that arrive after pause() cancelled the IO are dropped. Among queued messages,
        // only completion answers are acted on.
        if (m_io.isCancelled()) {
            return;
        }

        if (aType == GarvaRixIOServiceType.MISSION_COMPLETE) {
            handleMissionCompleteResult(aResult);
        }
    }

    private void handleSendMessage(GarvaRixIOServiceType aType, String aService, String aContent, JSONObject aResult) {
        if (m_io.isCancelled()) {
            return;
        }

        // Answers from log services are skipped, so a failed log send does not trigger another
        // log.
        if (aService.startsWith("log/")) {
            return;
        }

        if (aResult.has("error")) {
            // An error without a code is treated as lost connectivity, which makes doUpdate
            // schedule pings. A coded error is a server answer and keeps m_hasInternet as it is.
            if (!aResult.has("code")) {
                m_hasInternet = false;
            }

            if (m_logErrorAtServer) {
                sendStateToServer(aService, aContent, aResult);
            }
        }
    }

    private void handleMissionCompleteResult(JSONObject aResult) {
        // Every error ends in REQUIRE_REINITIALIZE with the mission cleared, whatever the current
        // state. Only the codes listed first also drop the stored claim.
        if (m_io.isError(aResult)) {
            if (aResult.has("code")) {
                switch (m_io.getCode(aResult)) {
                    case PLAYER_NOT_ACTIVE:
                    case CLAIM_EXPIRED:
                    case ALREADY_COMPLETED:
                    case CLAIM_NOT_STARTED:
                    case NO_ZERO_OR_NEGATIVE_PROGRESS:
                        clearClaim();
                        onCompleteMissionEvent(GarvaRixCompleteMissionResult.REQUIRE_REINITIALIZE);
                        break;
                    case MODEL_STATE_INVALID:
                        onCompleteMissionEvent(GarvaRixCompleteMissionResult.INVALID_PARAMETERS);
                        break;
                    default:
                        onCompleteMissionEvent(GarvaRixCompleteMissionResult.SERVER_ERROR);
                        break;
                }
            } else {
                onCompleteMissionEvent(GarvaRixCompleteMissionResult.UNKNOWN_ERROR);
            }

            setState(GarvaRixState.REQUIRE_REINITIALIZE);
            removeMission(true);
        } else if (aResult.has("activeClaim")) {
            m_missionData = aResult;

            JSONObject claim = aResult.optJSONObject("activeClaim");

            // A new active claim is stored, with its own mission type, even if the SDK is no longer
            // in MISSION_COMPLETING, so the next start uses it.
            m_missionType = GarvaRixMissionType.find(claim.optInt("missionType"));
            newClaim(claim.optString("claimId"));

            // removeMission(true) resets m_missionType to NONE, which is why the type is read from
            // the claim again after it.
            if (m_state == GarvaRixState.MISSION_COMPLETING) {
                setState(GarvaRixState.IDLE);
                removeMission(true);

                m_missionType = GarvaRixMissionType.find(claim.optInt("missionType"));

                onCompleteMissionEvent(GarvaRixCompleteMissionResult.COMPLETE_WITH_NEW_CLAIM);

                // Only queues START_MISSION; it runs on the next tick, when the state is IDLE.
                if (m_autoStartMission) {
                    startMission();
                }
            } else {
                m_missionType = GarvaRixMissionType.find(claim.optInt("missionType"));
            }
        } else if (m_state == GarvaRixState.MISSION_COMPLETING) {
            setState(GarvaRixState.IDLE);
            clearClaim();
            removeMission(true);
            onCompleteMissionEvent(GarvaRixCompleteMissionResult.COMPLETE_WITH_NO_CLAIM);
        }
    }
}
