package com.melrania;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

/**
 * This activity displays a video full screen.
 * The application sets a VideoCompletionCallback to be told when the video has completed.
 * Video playback stops if the user presses "back".
 * Video plays only once.
 *
 */
public class FPVideo extends Activity {
	private static final String TAG = "FPVideo";
	
	/////////////////////////////////////////////////////////////////////////////////////////
	//
	//  Embed class for callback to tell the caller that the video was played to completion.
	//
	
	protected interface VideoCompletionCallback {
		// Called when the video plays to completion, fails, or the user presses "back"
		// to dismiss the activity.
		public void onVideoComplete();
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	//
	//   Display Video methods
	//

	// save a reference to the callback so we can tell the caller that playback has ended
	// it is cleared once it has fired
	protected static VideoCompletionCallback videoCompletionCallback = null;
    
    // Variables to control displaying a video
    private VideoView videoView;
    private ProgressBar progressBar;
    private MediaController mediaController;
    private int lastPlayPosition = 0;
    
	// Called after displaying the video has completed
	private void done() {
		// fire the callback if we have one
		if (videoCompletionCallback != null) {
			// The callback is cleared after firing so it runs at most once, even when back, an
			// error and completion all reach done().
			videoCompletionCallback.onVideoComplete();
			videoCompletionCallback = null;
		}
		
		finish();
	}
	
    // Called when the activity is first created. 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        // Window features must be requested before setContentView(), which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        
        // Make the application full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);        
        
        String videoUrl = null;
        
        // get any video information passed in the intent extras
        Boolean bShowVideoControls = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            videoUrl = bundle.getString("video_location");       // video location
            // Bundle.getBoolean returns false when the key is absent, so controls are off unless
            // asked for.
            bShowVideoControls = bundle.getBoolean("bShowVideoControls");       // show playback controls
        }
        
        // create the layout for the activity
        RelativeLayout relativeLayout = new RelativeLayout(this);
        
        // create the video view
        videoView = new VideoView(this);
        
		// Pin the the video view to all four corners
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
		
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams lpProgress = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lpProgress.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpProgress.addRule(RelativeLayout.CENTER_VERTICAL);
        
        // Add the viewers to the layout
        relativeLayout.addView(videoView, lp);
        // Added after the video view so the spinner is drawn on top of it.
        relativeLayout.addView(progressBar, lpProgress);
        
        // attach the layout to the activity
        setContentView(relativeLayout);
        
        // setup the video view
		videoView.setDrawingCacheEnabled(true);
	    videoView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        
        // Set the video source
        videoView.setVideoURI(Uri.parse(videoUrl));

        videoView.requestFocus();
        
        videoView.setOnCompletionListener(new OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
            	done();
            }
        });
        
        videoView.setOnErrorListener(new OnErrorListener() {
        	// Returning true tells MediaPlayer the error was handled, so the completion listener
        	// is not also called.
        	public boolean onError(MediaPlayer mp, int what, int extra) {
            	done();
            	
            	// true if exception handled
            	return true;
        	}
        });
        
        // hookup an event handler to detect when the video starts playing
        videoView.setOnPreparedListener(new OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
            	// The spinner stays visible until the media is prepared, then gives way to the
            	// playing video.
            	progressBar.setVisibility(View.GONE);
            	mp.start();
            	
                // Only non-null when controls were requested; hidden so playback starts without
                // the controller covering the video.
                if (mediaController != null) {
                	mediaController.hide();
                }
            }
        });

        if (bShowVideoControls) {
	        mediaController = new MediaController(this);
	        mediaController.setAnchorView(videoView);
	        videoView.setMediaController(mediaController);
        } else {
        	// With no controller, the video cannot be paused or scrubbed by the user.
        	videoView.setMediaController(null);
        }
    }
    
    @Override
    public void onResume() {
      super.onResume();
      
      // force the progress spinner into view
      progressBar.setVisibility(View.VISIBLE);
      progressBar.bringToFront();

      // continue from where the pause left off
      videoView.seekTo(lastPlayPosition);
      videoView.start();
    }

    @Override
    public void onPause() {
      super.onPause();
      // The position is read before pausing so onResume can seek back to it.
      lastPlayPosition = videoView.getCurrentPosition();
      videoView.pause();
    }

    // called when the user hits the "back" button
    @Override
    public void onBackPressed() {
    

        // stops playback just to be sure
    	videoView.stopPlayback();

        // we want back to just dismiss the activity
    	done();
    }
}
