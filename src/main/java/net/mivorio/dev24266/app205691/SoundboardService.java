/*
 * Specialises AudioService for the soundboard. It supplies the intent action strings, restarts a
 * playing sound on a repeated PLAY, and negotiates audio focus through focusHelper. On Android O
 * and newer it uses a cached AudioFocusRequest; on older versions it uses the music stream. Start
 * commands are routed by action to the base playback methods. A receiver for
 * ACTION_AUDIO_BECOMING_NOISY lives from onCreate to onDestroy and feeds a PAUSE intent back
 * through onStartCommand. The playback event hooks are empty.
 */
package net.mivorio.dev24266.app205691;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Service which manages playing and negotiating for audio in the Soundboard app.
 * Uses MediaPlayer to manage the actual audio stream.
 */
public class SoundboardService extends AudioService {

	protected AudioFocusRequest focusRequest = null;

	@Override
	protected final void onPlaybackStarted() {
	}

	@Override
	protected final void onPlaybackCompleted() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	protected final void onPositionChanged( String stream, long milliseconds ) {
	}

	@Override
	protected final void onTitleChanged( String stream ) {
	}

	@Override
	public final String getPlayAction() {
		// These strings must match the literals compared in onStartCommand, or the actions will
		// not be routed.
		return "net.mivorio.dev24266.app205691.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "net.mivorio.dev24266.app205691.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "net.mivorio.dev24266.app205691.soundboard.action.STOP";
	}

	@Override
	public final String getNextAction() {
		return "net.mivorio.dev24266.app205691.soundboard.action.SKIP";
	}

	@Override
	public final String getPrevAction() {
		return "net.mivorio.dev24266.app205691.soundboard.action.REWIND";
	}
	
	@Override
	final void play( Intent intent) {
		
		// If already playing and the player can seek, restart from the beginning.
		if( state == PlaybackState.Playing ) {
			// When a sound that is already playing is triggered again, it rewinds to zero before
			// the base play runs. Players without seek support simply fall through to super.play.
			if( player != null && player.supports( AudioPlayer.Capability.SEEK_TO ) ) {
				player.seekTo(0);
			}
		}

		// Call the super implementation
		super.play( intent );
	}	

	@Override
	final int getForegroundType() {
		// START_STICKY lets the system recreate the service after killing it, passing a null
		// intent; START_NOT_STICKY does not.
		return START_STICKY;
	}
	
	@Override
	final int getIdleType() {
		return START_NOT_STICKY;
	}

	@Override
	final AudioFocusRequest getFocusRequest() {
		// Builds the request lazily, once, and reuses it. abandonFocus then passes the same
		// request object that requestFocus used. Ducking makes the listener get the focus change
		// instead of the system lowering the volume on its own.
		if( focusRequest == null )
			focusRequest = new AudioFocusRequest.Builder( AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK )
						.setAudioAttributes( getAudioAttributes() )
						.setAcceptsDelayedFocusGain( true )
						.setWillPauseWhenDucked( true )
						.setOnAudioFocusChangeListener( focusHelper )
						.build();
		return focusRequest;
	}
	
	@Override
	final void requestFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Asks again only when focus is not already held. On failure audioFocus stays
			// unchanged, so the next call retries.
			if( audioFocus != AudioFocus.Focused && focusHelper != null ) {
		        boolean result = focusHelper.requestFocus( getFocusRequest() );
		        if( result )
		        	audioFocus = AudioFocus.Focused;
			}
		} else {
			if( audioFocus != AudioFocus.Focused && focusHelper != null ) {
				boolean result = focusHelper.requestFocus( AudioManager.STREAM_MUSIC );
				if( result )
					audioFocus = AudioFocus.Focused;
			}
		}
	}

	@Override
	final void abandonFocus() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // Marks focus as released only when the helper reports success; otherwise the Focused
            // state is kept.
            if( audioFocus == AudioFocus.Focused && focusHelper != null ) {
                boolean result = focusHelper.abandonFocus( getFocusRequest() );
                if( result )
                	audioFocus = AudioFocus.NoFocus;
            }
        } else {
            if( audioFocus == AudioFocus.Focused && focusHelper != null ) {
                @SuppressWarnings("deprecation")
                boolean result = focusHelper.abandonFocus();
                if( result )
                	audioFocus = AudioFocus.NoFocus;
            }
        }
	}
	
	@Override
	public IBinder onBind( Intent intent ) {
		return new ServiceBinder<>( this ); 
	} 
	
	@Override
	public void onCreate() {
		
		// Always call the superclass
		super.onCreate();
		
		// Register receiver for noisy playback (disconnected headphones)
		try{
			Context context = getApplicationContext();
			// Registered on the application context, so onDestroy must unregister through the same
			// context. Any exception is swallowed.
			context.registerReceiver( noisyReceiver, new IntentFilter( AudioManager.ACTION_AUDIO_BECOMING_NOISY ) );
		}catch( Exception e ) {
		}
	}
	
	@Override
	public void onDestroy() {
		
		// Always call the superclass
		super.onDestroy();

		// Unregister the receiver for noisy playback (disconnected headphones)
		try{
			Context context = getApplicationContext();
			// unregisterReceiver throws if the receiver is not registered; the catch absorbs that,
			// for example when registration in onCreate failed.
			context.unregisterReceiver( noisyReceiver );
		}catch( Exception e ) {
		}
	}	
	
	@Override
	public void onPrepared( MediaPlayer mp ) {
		// Sets the Playing state and the notification text before starting the player. For a title
		// "Bell", the text becomes "Bell (" plus the playing string plus ")".
		setState( PlaybackState.Playing );
		updateNotification( getTitle() + " (" + getString( R.string.audio_notification_playing ) + ")" );
		startPlayer();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {

		// A null intent, as the system sends when restarting a sticky service, is ignored. Any
		// action not listed below is also ignored.
		if(intent != null){
			String action = intent.getAction();

			if( "net.mivorio.dev24266.app205691.soundboard.action.PLAY".equals( action ) ){
				play( intent );
			}else if( "net.mivorio.dev24266.app205691.soundboard.action.PAUSE".equals( action ) ){
				pause( true );
			}else if( "net.mivorio.dev24266.app205691.soundboard.action.SKIP".equals( action ) ){
				skip();
			}else if( "net.mivorio.dev24266.app205691.soundboard.action.STOP".equals( action ) ){
				stop();
			}else if( "net.mivorio.dev24266.app205691.soundboard.action.REWIND".equals( action ) ){
				rewind();
			}else if( "net.mivorio.dev24266.app205691.soundboard.action.URL".equals( action ) ){
				playUrl( intent );
			}else if( "net.mivorio.dev24266.app205691.soundboard.action.PAUSE_IF_PLAYING".equals( action ) ){
				pauseIfPlaying();
			}else if( "net.mivorio.dev24266.app205691.soundboard.action.PLAY_IF_PAUSED".equals( action ) ){
                playIfPaused( intent );
			}
		}
		
		return START_NOT_STICKY;
	}
	
	/**
	 * Pauses playback when audio becomes noisy, e.g. when headphones are disconnected.
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() { 
		@Override 
		public void onReceive( Context ctx, Intent intent ) { 
			if(intent.getAction().equals( AudioManager.ACTION_AUDIO_BECOMING_NOISY ) ){
				// Pause the soundboard service if it is active (playing or paused).  
				Intent pauseIntent = new Intent( "net.mivorio.dev24266.app205691.soundboard.action.PAUSE", null, ctx, AudioService.class );
				pauseIntent.putExtra( "net.mivorio.dev24266.app205691.extra.IGNORE_PAUSE_IF_STOPPED", true );
				onStartCommand( pauseIntent, 0, 0 );
			}
		} 
	}; 	
}
