package video;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class VideoPlayer {

    //事件通知
    public enum VideoEvent
    {
        /**
         * Connect success.
         */
        VideoEvenConnectSuccess,
        /**
         * Connect failure.
         */
        VideoEvenConnectFailure,
        /**
         * Recv stream data.
         */
        VideoEvenRecvData,
        /**
         * The event loop end.
         */
        VideoEvenLoopEnd
    }

    /**
     * The enum State.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public enum State
    {
        /**
         * State init state.
         */
        StateInit,
        /**
         * State play state.
         */
        StatePlay,
        /**
         * State stop state.
         */
        StateStop;
    }

    static boolean mIsInit = false;

    /**
     * Loads the native library and initializes it once.
     *
     * @param logDir the log dir
     */
    public static void Init( String logDir )

    {
        if( !mIsInit )
        {
            System.loadLibrary("VideoPlayer");
            rtsp_player_init( logDir );
            mIsInit = true;
        }
    }

    /**
     * Instantiates a new Video player.
     *
     * @param pVideoPlayer the p video player
     */
    protected VideoPlayer( long pVideoPlayer )
    {
        m_cVideoPlayer = pVideoPlayer;
        mCb = null;
    }

    /**
     * State state.
     *
     * @return the state
     */
    public State State(  )
    {
        return State.StateInit;
    }

    /**
     * The C video player.
     */
    protected final long m_cVideoPlayer;

    /**
     * The interface I call back.
     */
    public interface ICallBack {

        /**
         * On event.
         *
         * @param player the player
         * @param event  the event
         * @param arg    the arg
         */
        void OnEvent( VideoPlayer player, VideoEvent event, Object arg );

    }

    /**
     * The M cb.
     */
    protected ICallBack mCb;

    private void onEvent( int videoEvent, Object arg )
    {
        // The native side passes the event as an ordinal of VideoEvent, so reordering or inserting
        // constants changes which event is delivered. A value outside the enum's range throws
        // ArrayIndexOutOfBoundsException here, even when no callback is set.
        VideoEvent event = VideoEvent.values()[videoEvent];
        if( mCb != null )
            mCb.OnEvent(this, event, arg );
    }


    /**
     * The Buffer.
     */
    public ByteBuffer buffer;

    /**
     * OnCreate direct buffer object.
     * called by native
     *
     * @param bufSize the buf size
     * @return the object
     */
    // called by native use bytebuffer
    public Object onCreateDirectBuffer( int bufSize )
    {
        // The buffer is reused and only ever grows. A request of 1024 after one of 4096 returns
        // the existing 4096-byte buffer, so the returned capacity can exceed bufSize.
        if( (this.buffer == null) ||
                ((this.buffer.capacity() < bufSize)) )
        {
            this.buffer = ByteBuffer.allocateDirect( bufSize );
        }
        // Position and limit are reset so the native side always sees the whole capacity, whatever
        // a previous read left behind.
        this.buffer.position( 0 );
        this.buffer.limit( this.buffer.capacity() );
        return this.buffer;
    }

    /**
     *
     * DestroyNativeRtspPlayer
     *
     * @param instance the instance
     */
    @Deprecated
    protected static void DestroyNativeRtspPlayer( long instance )
    {
        rtsp_player_destroy( instance );
    }

    /**
     * Create native rtsp player video player.
     *
     * @param rtspUrl the rtsp url
     * @param logDir  the log dir
     * @return the video player
     */
    public static VideoPlayer CreateNativeRtspPlayer( String rtspUrl, String logDir )
    {
        if( !mIsInit )
        {
            // Init runs only once per process, so a logDir passed after the first initialization
            // is ignored.
            Init( logDir );
        }
        long crtspPlayer = rtsp_player_create( rtspUrl );
        return new VideoPlayer( crtspPlayer );
    }


    /**
     * Create video player video player.
     *
     * @param rtspUrl the rtsp url
     * @return the video player
     */
    public static VideoPlayer CreateVideoPlayer( String rtspUrl ) {

        // Unlike CreateNativeRtspPlayer, this does not load the library. Init must already have
        // run, or the native call throws UnsatisfiedLinkError.
        long crtspPlayer = rtsp_player_create( rtspUrl );
        return new VideoPlayer( crtspPlayer );

    }

    /**
     * Stop.
     */
    public void Stop( )
    {
        rtsp_player_stop( m_cVideoPlayer );
        // Dropping the buffer makes the next onCreateDirectBuffer allocate a new one. clear()
        // resets only position and limit, not the contents.
        if( buffer != null )
        {
            buffer.clear(  );
            buffer = null ;
        }
    }

    /**
     * Sets rowcol.
     *
     * @param div_x the div x
     * @param div_y the div y
     */
    public void SetRowCol( int div_x, int div_y )
    {
    }

    /**
     * Sets out size.
     *
     * @param width  the width
     * @param height the height
     */
    public void SetOutSize( int width, int height )
    {

    }


    /**
     * Gets taking frames.
     *
     * @param frames the frames
     * @return the takingFrames
     */
    @Deprecated
    public boolean TakeFrames( byte[] frames ) {
        return false;
    }


    /**
     * Sets event call back.
     *
     * @param cb the cb
     */
    public void SetEventCallBack( ICallBack cb )
    {
        // Passing null stops event delivery, because onEvent skips a null callback.
        this.mCb = cb;
    }

    /**
     * Sets multicast.
     *
     * @param enable the enable
     */
    public void SetMulticast( boolean enable )
    {

    }

    /**
     * Sets use hw decode.
     *
     * @param hwDecode the hw decode
     */
    public void SetUseHwDecode( boolean hwDecode )
    {

    }

    /**
     * Play int.
     *
     * @return the int
     */
    public int Play( )
    {
        // This native method is an instance method, so the native side receives this object and
        // can reach onEvent and onCreateDirectBuffer through it.
        return rtsp_player_play( m_cVideoPlayer );
    }

    /**
     * Restart int.
     *
     * @return the int
     */
    public int restart( )
    {
        return rtsp_player_restart( m_cVideoPlayer );
    }

    /**
     * Finalize.
     */
    @Override
    public void finalize(  )
    {
        // The native handle is released only here. Stop halts playback but keeps the handle.
        if( m_cVideoPlayer != 0 )
        {
            rtsp_player_destroy( m_cVideoPlayer );
        }
    }

    /**
     * Rtsp player init.
     *
     * @param logDir the log dir
     */
    private static native void rtsp_player_init( String logDir );

    /**
     * Rtsp player de init.
     */
    private static native void rtsp_player_deInit( );

    /**
     * Rtsp player create.
     *
     * @param rtspUrl the rtsp url
     * @return the native player handle
     */

    private static native long rtsp_player_create( String rtspUrl );

    /**
     * Rtsp player destroy.
     *
     * @param rtspPlayer the rtsp player
     */
    private static native void rtsp_player_destroy( long rtspPlayer );

    /**
     * Rtsp player restart int.
     *
     * @param rtspPlayer the rtsp player
     * @return the int
     */
    private static native int rtsp_player_restart( long rtspPlayer );

    /**
     * Rtsp player play int.
     *
     * @param rtspPlayer  the rtsp player
     * @return the int
     */
    private native int rtsp_player_play( long rtspPlayer);

    /**
     * Rtsp player stop.
     *
     * @param rtspPlayer the rtsp player
     */
    private static native void rtsp_player_stop( long rtspPlayer );
}
