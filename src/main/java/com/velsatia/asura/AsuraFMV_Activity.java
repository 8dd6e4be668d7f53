/*
 * Plays one video, named by the launching intent's extras, on a surface view and closes itself
 * when the video ends, cannot be created or started, or the user touches or presses back after a
 * minimum time. Starting needs three events that can come in any order: the player is prepared,
 * the video size is reported, and the window has focus. onPrepared, onVideoSizeChanged and
 * onWindowFocusChanged each set their flag and call playVideo, which starts only when all three
 * are set. A player is built in surfaceCreated and released on pause and destroy; the position
 * saved on pause is sought to on the next start.
 */
package com.velsatia.asura;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AsuraFMV_Activity extends Activity implements MediaPlayer
                .OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer
                .OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
                                MediaPlayer.OnVideoSizeChangedListener,
                                SurfaceHolder.Callback {

    /**
     * Intent extra keys read in onCreate: a path string, a looping boolean, and a float number of
     * seconds during which skipping is refused.
     */
    static public  final String szVIDEO_FILE_PATH           = "VIDEO_FILE_PATH";
    static public  final String szVIDEO_LOOPING             = "VIDEO_LOOPING";
    static public  final String szVIDEO_DISABLE_SKIP_TIME   = "TIME_BEFORE_SKIP";

    /**
     * Size handed to setFixedSize; computed in onVideoSizeChanged and reset to 0 by initialise.
     */
    private int m_iVideoWidth = 0;
    private int m_iVideoHeight = 0;
    private MediaPlayer m_xMediaPlayer = null;
    private SurfaceView m_xView = null;
    private SurfaceHolder m_xViewHolder = null;
    private String m_szPath = "";
    private boolean m_bIsLooping = false;
    /**
     * Milliseconds after playback starts before a touch or back press closes the activity. It
     * stays 1000 only when the intent has no extras; with extras a missing key gives 0.
     */
    private long m_liTimeBeforeSkip = 1000l;
    /**
     * Stays 0 until playVideo first starts the player, so before that the elapsed time in stopFMV
     * is the whole uptime and any touch closes the activity.
     */
    long m_liPlaybackStartTime = 0;

    //Keep track of whether the size has been set before trying to play.
    private boolean m_bIsSizeSet = false;
    /**
     * Readiness flags checked together by playVideo; initialise clears the first two and reloads
     * focus from the window.
     */
    private boolean m_bIsReadyForPlayback = false;
    private boolean m_bHasFocus = false;
    private boolean m_bHasSurface = false;
    /**
     * Milliseconds saved by storePosition and passed to seekTo on each start; 0 until the first
     * pause.
     */
    private int m_iPosition = 0;


    /* Activity Callbacks */
    @Override
    public void onCreate (Bundle xSavedState) {
        super.onCreate(xSavedState);
        // Registers this instance; onDestroy clears the field only while it still points here, so
        // a newer instance's registration survives.
        AsuraFMV.s_xActivity = this;

        // Set layout using the FMV player layout
        setContentView(AsuraConfig.getResource("layout", "fmv_player"));

        // Grab the surface view and ensure a surface is created
        // to render the video player to
        m_xView = (SurfaceView)findViewById(
                AsuraConfig.getResource("id", "surface")
        );
        m_xViewHolder = m_xView.getHolder();
        // The callback drives surfaceCreated and surfaceDestroyed, which create the player and
        // track whether a surface exists.
        m_xViewHolder.addCallback(this);
        m_xViewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        m_xViewHolder.setKeepScreenOn(true);

        // Retrieve the wanted file path to play as video back
        m_szPath = null;
        // With no extras the path stays null, surfaceCreated builds no player, and the screen
        // stays empty until a touch closes it.
        Bundle xBundle = getIntent().getExtras();
        if (xBundle != null) {
            m_szPath = xBundle.getString(szVIDEO_FILE_PATH);
            // The assert runs only when Java assertions are enabled; otherwise a missing key
            // leaves the path null, as with no extras.
            assert(m_szPath != null):
            "Could not find path for video file to play";

            m_bIsLooping = xBundle.getBoolean(szVIDEO_LOOPING, false);
            // The float seconds are scaled to milliseconds, e.g. 2.5f gives 2500; the cast
            // truncates any fraction of a millisecond.
            m_liTimeBeforeSkip =
                (long)(
                    xBundle.getFloat(
                        szVIDEO_DISABLE_SKIP_TIME, 0.0f
                    ) * 1000.0f
                );
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position must be read before shutdown releases the player, since storePosition needs
        // the live instance.
        storePosition(m_xMediaPlayer);
        shutdown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pause that kept the surface (an overlaying dialog, say) brings no surfaceCreated, so
        // the player that onPause released is made again here.
        if (m_bHasSurface) {
            surfaceCreated(m_xViewHolder);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Repeating shutdown after onPause does no harm: the null check skips release and
        // initialise only resets fields.
        shutdown();
        if (AsuraFMV.s_xActivity == this) {
            AsuraFMV.s_xActivity = null;
            AsuraFMV.s_bPlaying = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent xEvent) {
        // Masking strips the pointer index bits, so a second finger going down matches
        // ACTION_POINTER_DOWN as well.
        int iAction = xEvent.getAction() & MotionEvent.ACTION_MASK;
        switch (iAction) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                stopFMV();
                break;
        }

        // Consume every touch event
        return true;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the activity by default; it closes only
        // through stopFMV once the skip time has passed.
        stopFMV();
    }

    @Override
    public void onWindowFocusChanged(boolean bHasFocus) {
        // Losing focus does not clear the flag here; initialise sets it to the window's focus.
        if (bHasFocus) {
            m_bHasFocus = true;
            // Every focus gain re-runs playVideo; if all flags are already set, the player is
            // started again and seeks to the stored position.
            playVideo();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration xNewConfig) {
        super.onConfigurationChanged(xNewConfig);
    }


    /* Callback for a surface holder used to store the rendered
     * display of the video player */
    @Override
    public void surfaceChanged(
            SurfaceHolder surfaceholder, int iFormat, int iWidth, int iHeight
    ) {}

    @Override
    public void surfaceCreated(SurfaceHolder xSurfaceHolder) {
        // All playback flags are cleared for the new surface; focus is kept if the window already
        // has it, else playback waits for the next focus gain.
        initialise();
        m_bHasSurface = true;

        // If no file path can be found, Nothing to do here
        if (m_szPath != null) {
            try {
                // Init and prepare the new media player
                m_xMediaPlayer = new MediaPlayer();
                // Any exception from opening the descriptor through prepare lands in the catch
                // below, which logs it and closes the activity.
                AssetFileDescriptor xAssetFd = Asura.getAssetDescriptor(m_szPath);
                m_xMediaPlayer.setDataSource(
                    xAssetFd.getFileDescriptor(),
                    xAssetFd.getStartOffset(),
                    xAssetFd.getLength()
                );
                xAssetFd.close();
                m_xMediaPlayer.setDisplay(m_xViewHolder);
                m_xMediaPlayer.setLooping(m_bIsLooping);
                m_xMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                m_xMediaPlayer.setScreenOnWhilePlaying(true);
                // prepare blocks until the player is ready; the listeners are attached only after
                // it returns.
                m_xMediaPlayer.prepare();

                // Set listeners to the supported notifications we need to
                // listen out for
                m_xMediaPlayer.setOnBufferingUpdateListener(this);
                m_xMediaPlayer.setOnCompletionListener(this);
                m_xMediaPlayer.setOnErrorListener(this);
                m_xMediaPlayer.setOnInfoListener(this);
                m_xMediaPlayer.setOnPreparedListener(this);
                m_xMediaPlayer.setOnVideoSizeChangedListener(this);
            }
            catch (Exception e) {
                Asura.OutputToDebugger.error(
                    "Error when creating new MediaPlayer object: " +
                    e.getMessage(), e
                );
                quitActivity();
            }
        }
    }

    /**
     * Only the flag is cleared; the player is released by onPause, and onResume uses this flag to
     * decide whether to rebuild it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder xSurfaceholder) { m_bHasSurface = false; }


     /* MediaPlayer event callback implementations */
    @Override
    public void onBufferingUpdate(MediaPlayer xMPlayer, int iPercentComplete) {
    }

    @Override
    public void onCompletion(MediaPlayer xMPlayer) {
        // A looping player restarts the video itself; otherwise close
        if (!m_bIsLooping) {
            // finish leads to onPause and onDestroy, which release the player.
            quitActivity();
        }
    }

    @Override
    public boolean onError(MediaPlayer xMPlayer, int iWhat, int iExtra) {
        // Every branch returns false, so the error is not counted as handled and onCompletion is
        // called afterwards, which closes the activity unless looping.
        switch (iWhat) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Asura.OutputToDebugger.error(
                    "The video is streamed and its container is not valid for " +
                    "progressive playback."
                );
                return false;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Asura.OutputToDebugger.error("Media server died! ");
                return false;
            case 1:
                Asura.OutputToDebugger.error(
                    "Helpful unspecified media player error!"
                );
                return false;
            case 3:
                // Error code 3 is handled silently
                return false;
            default:
                break;

        }
        Asura.OutputToDebugger.error("Unhandled Error Code: " + iWhat);
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer xMPlayer, int iWhat, int iExtra) {
        // Every info code, known or not, returns true and is only logged.
        switch (iWhat) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING: {
                Asura.OutputToDebugger.info(
                    "The media has been improperly interleaved or not " +
                    "interleaved at all."
                );
                return true;
            }
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING: {
                Asura.OutputToDebugger.info(
                    "The video is too complex for the decoder: it can't " +
                    "decode frames fast enough."
                );
                return true;
            }
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE: {
                Asura.OutputToDebugger.info(
                    "A new set of metadata is available."
                );
                return true;
            }
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE: {
                Asura.OutputToDebugger.info(
                    "The media cannot be seeked (e.g live stream)"
                );
                return true;
            }
            case 1: {
                Asura.OutputToDebugger.info(
                    "Helpful unspecified media player info!"
                );
                return true;
            }

        }
        Asura.OutputToDebugger.info("Unhandled Info Code: " + iWhat);
        return true;
    }

    @Override
    public void onVideoSizeChanged(
        MediaPlayer xMPlayer, int iWidth, int iHeight
    ) {
        // A zero dimension leaves the size flag unset, so playback cannot start until a valid size
        // is reported.
        if (iWidth == 0 || iHeight == 0) {
            Asura.OutputToDebugger.error(
                "invalid video width(" + iWidth + ") or height(" + iHeight + ")"
            );
            return;
        }
        m_bIsSizeSet = true;
        // Height over width, e.g. 1280x720 gives 0.5625; with a surface frame whose right edge is
        // 1080 the fixed size becomes 1080x607.
        float fAspectRatio = (float)iHeight / iWidth;
        Rect xSurfaceArea = m_xViewHolder.getSurfaceFrame();
        // The right edge of the surface frame is used as the width, and the height follows the
        // video's aspect ratio.
        m_iVideoWidth = xSurfaceArea.right;
        m_iVideoHeight = (int)(xSurfaceArea.right * fAspectRatio);
        playVideo();
    }

    @Override
    public void onPrepared(MediaPlayer xMediaPlayer) {
        // Readiness alone does not start playback; playVideo also waits for size and focus.
        m_bIsReadyForPlayback = true;
        playVideo();
    }

    // Class implementation specific methods
    public void storePosition(MediaPlayer xMediaPlayer) {
        if (xMediaPlayer != null) {
            this.m_iPosition = xMediaPlayer.getCurrentPosition();
        }
    }

    private void playVideo() {
        // Only start once prepared, sized and focused
        if (m_bIsReadyForPlayback && m_bIsSizeSet && m_bHasFocus) {
            try {
                // The surface is resized before starting so the first frame is drawn at the
                // computed aspect ratio.
                m_xViewHolder.setFixedSize(m_iVideoWidth, m_iVideoHeight);
                m_xMediaPlayer.start();
                // The start time is taken on every call, so the skip delay restarts whenever
                // playVideo starts the player again.
                m_liPlaybackStartTime = SystemClock.uptimeMillis();
                // Seeking after start resumes where onPause left off; on the first run the
                // position is 0.
                m_xMediaPlayer.seekTo(m_iPosition);
            }
            catch (Exception e) {
                Asura.OutputToDebugger.error(
                    "Failed to start Video Playback: " + e.getMessage(), e
                );
                quitActivity();
            }
        }
    }

    /**
     * Clears size and readiness so a rebuilt player must report both again; focus is copied from
     * the window because no focus callback follows if it is already held.
     */
    private void initialise() {
        m_iVideoWidth = 0;
        m_iVideoHeight = 0;
        m_bIsReadyForPlayback = false;
        m_bIsSizeSet = false;
        m_bHasFocus = hasWindowFocus();
    }

    /**
     * Release frees the player's resources; the null assignment keeps later calls from touching a
     * released player.
     */
    private void shutdown() {
        if (m_xMediaPlayer != null) {
            m_xMediaPlayer.release();
            m_xMediaPlayer = null;
        }
        initialise();
    }

    private void stopFMV() {
        // Elapsed uptime milliseconds since playback last started, e.g. with a 1000 limit a touch
        // after 400 ms is ignored and one after 1200 ms closes.
        long liTimeElapsed =
            SystemClock.uptimeMillis() - m_liPlaybackStartTime;
        if (liTimeElapsed > m_liTimeBeforeSkip) {
            quitActivity();
        }
    }

    private void quitActivity() {
        this.finish();
    }
}
