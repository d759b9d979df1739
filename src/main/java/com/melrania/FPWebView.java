/*
 * Extends the platform web view to host a page that calls native code through a JavaScript bridge,
 * and adds keyboard panning and animated frame moves. Page messages reach setResult, are posted to
 * the UI handler, and nativeDispatch maps them by reflection onto static methods of a fixed list
 * of classes. Answers are queued as FPNativeCallback script strings that the page drains with
 * pollCallback. eval injects an expression and blocks on a latch until setReturnValue brings back
 * its string. Layout passes detect the soft keyboard and pin vertical scroll to a target, and
 * frame moves run one at a time, with only the newest pending move kept.
 */
package com.melrania;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FPWebView extends WebView {
	private static final String TAG = "FPWebview";

	/**
	 * Construction leaves the view unconfigured; init must run afterwards to set the index, name,
	 * clients, bridge and launch page.
	 */
	public FPWebView(Context context) {
		super(context);
	}

	public FPWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// keyboard scrolling support
	private Rect measureRect = new Rect();
	/**
	 * Touch Y used by the last pan; enableKeyboardPan does nothing while it equals
	 * latestTouchPosition, and disableKeyboardPan resets it to 0.
	 */
	private int lastTouchPosition = 0;
	/**
	 * Y of the most recent touch event of any action, in view coordinates, written by
	 * onTouchEvent.
	 */
	private int latestTouchPosition = 0;
	/**
	 * Vertical scroll that onScrollChanged forces the view back to; 0 whenever no keyboard pan is
	 * active.
	 */
	private int targetYScrollPos = 0;
	/**
	 * Read only below Honeycomb MR1; cleared by onShifted and set again by the next touch down or
	 * up.
	 */
	private boolean focusedSinceShift = false;
	/**
	 * Written on each handled layout pass and read by hideSoftKeyboard.
	 */
	private boolean keyboardVisible = false;

	@Override
	protected void onLayout(boolean changed , int left , int top , int right , int bottom){
		super.onLayout(changed,left,top,right,bottom);

		// skip the keyboard handling for the page at index 2 while it is positioned outside of the hub's frame
		boolean bSkip = false;
		if(this.getIndex() == 2){
			Rect r = FPAPI.gSetFrame[2];
			// The frame comes from FPAPI.gSetFrame, which animateFrame fills with the target
			// rectangle: a 400-wide frame at left -250 is past half its width off to the left, and
			// an 800-high frame at top 500 is past half its height down, so either skips.
			if(r.left < -r.width()/2){
				bSkip = true;
			}
			if(r.top > r.height()/2){
				bSkip = true;
			}
		}
		if(bSkip){
			FPAPI.fpLog('i',TAG,webViewName + " - hub is not open so skipping the layout keyboard handling logic");
		}
		else{
			// the soft keyboard is considered visible when the visible frame is much smaller than the view
			this.getWindowVisibleDisplayFrame(measureRect);		
			float visibleHeight = measureRect.height();
			float fullHeight = this.getHeight();
			FPAPI.fpLog('i',TAG,webViewName + " - layout triggered for webview with  visible height <" + visibleHeight + ">, full height <" + fullHeight + ">");
			// The threshold is 70%: for a 1000-pixel view, a 650-pixel visible frame counts as
			// keyboard shown, while 800 counts as hidden and resets the scroll to 0.
			if(visibleHeight < (0.7 * fullHeight)){
				keyboardVisible = true;
				enableKeyboardPan((int) visibleHeight);	
			}
			else{
				keyboardVisible = false;
				disableKeyboardPan();
			}
		}
	}
	
	/**
	 * Exposed to page script through the JSInterface object registered in init; both getters
	 * report the view size in pixels.
	 */
	@JavascriptInterface
	public int getWebViewWidth(){
		return this.getWidth();
	}
	
	@JavascriptInterface
	public int getWebViewHeight(){
		return this.getHeight();
	}
	
	/**
	 * Scrolls so the latest touched point lands mid-way down the visible area, clamped to the page
	 * content.
	 */
	private void enableKeyboardPan(int visibleHeight){
		int currentYScrollPos = this.getScrollY();
		FPAPI.fpLog('i',TAG,webViewName + " - attempting to enable keyboard pan with visible height <" + visibleHeight + ">, target Y scroll <" + targetYScrollPos + "> current Y scroll <" + currentYScrollPos + ">, last touch <" + lastTouchPosition + ">, latest touch <" + latestTouchPosition + ">");
		// Equal positions mean no new touch since the last pan, so repeated layout passes while
		// the keyboard stays open leave the content where it is.
		if(latestTouchPosition == lastTouchPosition){
			FPAPI.fpLog('i',TAG,webViewName + " - keyboard pan already enabled and touch position has not changed, aborting new content pan");
		}
		else{
			lastTouchPosition = latestTouchPosition;
			
			// With a touch at 900, scroll 100 and visible height 600, this gives 900 + 100 - 300 =
			// 700; with content height 1200, 700 + 600 passes it, so the clamp below yields 600.
			int yScrollPos = latestTouchPosition + currentYScrollPos - (visibleHeight/2);
			if(yScrollPos < 0){
				yScrollPos = 0;
			}
			int contentHeight = this.getContentHeight();
			if(yScrollPos + visibleHeight > contentHeight){
				yScrollPos = Math.max(0, contentHeight - visibleHeight);
			}
			
			// Stored before scrollTo so the onScrollChanged it triggers accepts the new position
			// instead of pulling it back.
			targetYScrollPos = yScrollPos;
			this.scrollTo(this.getScrollX(), yScrollPos);
		}
	}
	
	private void disableKeyboardPan(){
		FPAPI.fpLog('i',TAG,webViewName + " - disabling keyboard pan");
		// Resetting this lets the next keyboard opening pan again without a fresh touch, unless
		// the latest touch Y is itself 0.
		lastTouchPosition = 0;

		// Set before scrollTo for the same reason as in enableKeyboardPan.
		targetYScrollPos = 0;
		this.scrollTo(this.getScrollX(), 0);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt){
		// Any scroll away from the target, by drag or by script, is reversed; the scrollTo call
		// re-enters here with t equal to the target and then reaches super.
		if(t != targetYScrollPos){
			this.scrollTo(l, targetYScrollPos); // hold the scroll at the target position
		}
		else{
			super.onScrollChanged(l, t, oldl, oldt);
		}
	}
	
	
    /**
     * Holds the y of the latest scrollTo call, which getCurrentScrollY hands to the page instead
     * of querying getScrollY.
     */
    public int mScrollY = 0;
    @JavascriptInterface
    public int getCurrentScrollY(){
    	return mScrollY;
    }
	
    @Override
    public void scrollTo(int x, int y){
    	super.scrollTo(x, y);
    	this.mScrollY = y;
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Recorded for every action, so the Y of the final move or lift is what the next pan
		// centres on.
		this.latestTouchPosition = (int)event.getY();
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			// nudge the scroll position by one pixel on touch down
			int scrollX = this.getScrollX();
			int scrollY = this.getScrollY();
			// onScrollChanged pulls this back to targetYScrollPos whenever the nudged value
			// differs from it.
			this.scrollTo(scrollX, scrollY + 1);
		}
		return super.onTouchEvent(event);
	}
	
	public void hideSoftKeyboard(){
		// Acts only when the last handled layout pass judged the keyboard open; otherwise the
		// input method manager is not asked.
		if(keyboardVisible){
			FPAPI.fpLog('d',TAG,webViewName + " - manually closing soft keyboard");
			InputMethodManager imm = (InputMethodManager)FPAPI.get().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
		}
	}
	// end keyboard scrolling support
	
	///// CORE WEBVIEW SECTION /////
    protected static class FrameAnimation
    {
        public int endX, endY, endW, endH;

        FrameAnimation(int aEndX, int aEndY, int aEndW, int aEndH)
        {
            endX = aEndX;
            endY = aEndY;
            endW = aEndW;
            endH = aEndH;
        }
    }
    
    /**
     * True from the start of a move until onAnimationEnd finds the queue empty; requests in that
     * span are queued.
     */
    protected boolean      animatingFrame         = false;
    protected LinkedBlockingQueue<FrameAnimation> frameAnimationQueue = new LinkedBlockingQueue<FrameAnimation>();
	
	/**
	 * Lets a native method answer later: made during a dispatched call, it keeps the calling view
	 * and callback id, so callback can queue a result after the shared fields below are cleared.
	 */
	protected static class FPNativeResult
	{
			 private FPWebView   mWebView;
			 private int	     mNativeCallbackId;
		public FPNativeResult()
		{	// captures the web view and callback id of the native call in progress
			mWebView = gCurrentNativeCallWebView;
			mNativeCallbackId = gCurrentNativeCallbackId;
		}
		/**
		 * bKeep is passed on to FPNativeCallback; an object built outside a dispatch has a null
		 * view, and callback then does nothing.
		 */
		public void callback(Object result, boolean bKeep)
		{
			if (mWebView != null) 
				mWebView.doCallback(result, mNativeCallbackId, bKeep);
		}
	}
    
	/**
	 * Set only around m.invoke in nativeDispatch; null and -1 mean no call is in progress.
	 */
	protected static FPWebView gCurrentNativeCallWebView = null;
	protected static int gCurrentNativeCallbackId = -1;

	/**
	 * Index into FPAPI.names and FPAPI.gSetFrame; index 2 gets the hub-frame check in onLayout.
	 */
	private int webViewsIndex;
	private String webViewName = "";
    /**
     * Script strings waiting for the page, filled by doCallback and nativeCallback and handed out
     * one per pollCallback call in FIFO order.
     */
    private LinkedBlockingQueue<String> callbackQueue = new LinkedBlockingQueue<String>();
		
	private String evalReturnValue; // set from Javascript through setReturnValue()
	
	/**
	 * Replaced by each eval call and counted down by setReturnValue.
	 */
	private FPCountDownLatch evalLatch = null;
	private boolean initialized = false;

	/**
	 * Must run once after construction; it configures settings and clients, registers the bridge,
	 * and only then loads the launch URL.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void init(Context context, int webViewsIndex, String launchUrl)
	{
		this.webViewsIndex = webViewsIndex;
		this.webViewName = FPAPI.names[this.webViewsIndex];
		WebSettings webSettings = this.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		
		// older HTC devices get a far zoom density to work around their webview scaling
		boolean isHtc = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("htc");
		if((Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) && isHtc){
			FPAPI.fpLog('i',TAG,webViewName + " - device is HTC so enabling fix for HTC webview scaling problem");
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}
		
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabasePath(context.getFilesDir().getPath() +"/data/" + context.getPackageName() + "/databases/");
		this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		this.setBackgroundColor(Color.TRANSPARENT);
		// Registers this object as JSInterface, so every method marked @JavascriptInterface
		// becomes callable from page script.
		this.addJavascriptInterface(this, "JSInterface");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			webSettings.setAllowUniversalAccessFromFileURLs(true);
		this.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error)
			{
				handler.cancel(); // do not load pages with invalid SSL certificates
			}
			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale) {
				FPAPI.fpLog('i', TAG, webViewName + " - scale changed from <" + oldScale + "> to <" + newScale + ">");
				super.onScaleChanged(view, oldScale, newScale);
			}
		});
		
		final int fWebViewsIndex = webViewsIndex;  // to get access to webViewsIndex inside an inner class
		this.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				// Console output goes to the log tagged with this view's name; returning true
				// marks each message as handled.
				FPAPI.fpLog('i',TAG,cm.message() + " -- From line "
						+ cm.lineNumber() + " of [" + FPAPI.names[fWebViewsIndex] + "] "
						+ cm.sourceId() );
				return true;
			}
		});
		
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					// request focus when not focused; before Honeycomb also once after every shift
					boolean needsFocus = false;
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) { // if earlier than HC
						if (!focusedSinceShift) {
							focusedSinceShift = true;
							needsFocus = true;
						}
					}
					if (!v.hasFocus() || needsFocus) {
						v.requestFocus();
					}
					break;
				}
				// Returning false lets the event continue to onTouchEvent and normal web view
				// handling.
				return false;
			}
		});
		
		// Defines a global FPNative.send that forwards a message string to setResult through the
		// bridge.
		loadUrl("javascript:FPNative = { send: function(msg) { JSInterface.setResult(msg);}}");
		
		loadUrl(launchUrl);

	}
	
    /**
     * Only matters below Honeycomb MR1, where the next touch then requests focus even if the view
     * already has it.
     */
    void onShifted() {
        focusedSinceShift = false; // remember to regain focus after shift
    }
    
    @JavascriptInterface
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)FPAPI.get().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True whenever any active network exists, without checking whether it is connected.
        return activeNetworkInfo != null;
    }
    
    protected void setInitialized(){
    	this.initialized = true;
    }
    
    protected boolean isInitialized(){
    	return this.initialized;
    }
    
    protected int getIndex(){
    	return this.webViewsIndex;
    }

	/**
	 * Moves the view under the root view of the current activity, preferring the FP activity when
	 * resumed; a view with no parent stays detached, and one already under that root is left
	 * alone.
	 */
	protected void reattach()
	{
		ViewGroup oldParent = (ViewGroup)this.getParent();
		if(oldParent != null){
			ViewGroup newParent = (ViewGroup)(FPAPI.get().isFPActivityResumed() ? FPAPI.getFPActivity() : FPAPI.get().getActivity()).getWindow().getDecorView().getRootView();
			if(oldParent != newParent){
				oldParent.removeView(this);
				newParent.addView(this);
			}
		}
	}
	
	// if we detect that there is a queue and we are for some reason not animating anything we should trigger the queue.
	public void pollAnimateFrameQueue()
	{
		if(!animatingFrame){
			if(frameAnimationQueue.size() > 0){
				// Older queued moves are dropped: with three pending, two are discarded and only
				// the last is animated, since each holds an absolute target.
				while(frameAnimationQueue.size() > 1){
					frameAnimationQueue.poll();
				}
				FPWebView.FrameAnimation frameAnimation = frameAnimationQueue.poll();
				animatingFrame = true;
				animateFrame(frameAnimation);
			}
		}
	}
	
	protected void requestAnimateFrame(FrameAnimation frameAnimation)
	{
	    if (animatingFrame){
	    	addToAnimateFrameQueue(frameAnimation);
		}
	    else{
	    	// The flag is set before animateFrame so requests made during the move are queued.
	    	animatingFrame = true;
	    	animateFrame(frameAnimation);
	    }
	}
	
	private void addToAnimateFrameQueue(FrameAnimation frameAnimation){
		try {
			// The queue has no capacity bound, so put does not block here.
			frameAnimationQueue.put(frameAnimation);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Invalidates the activity content view 200 ms after a frame move ends; any failure, including
	 * the post itself, is ignored.
	 */
	private void repaintWorkaround(){
		try{
			FPAPI.get().getUIHandler().postDelayed(new Runnable(){
				@Override
				public void run(){
					try{
						android.view.View contentView = FPAPI.get().getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
						contentView.invalidate();
					}
					catch(Exception ex){
						// no error handling, we've done our best
					}
				}
			},200);
		}
		catch(Exception e){
		}
	}
	
	@SuppressLint("NewApi")
	private void animateFrame(FrameAnimation frameAnimation)
	{
		int endX = frameAnimation.endX;
		int endY = frameAnimation.endY;
		int endW = frameAnimation.endW;
		int endH = frameAnimation.endH;

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.getLayoutParams();
		// Margins change only when growing: a 300-wide view moving to width 500 gets a right
		// margin of 300 - 500 = -200; shrinking leaves margins as they are.
		if(this.getWidth() < endW || this.getHeight() < endH){
			lp.setMargins(0, 0, this.getWidth() - endW, this.getHeight() - endH);
			this.setLayoutParams(lp);
		}

		this.animate().setListener(new Animator.AnimatorListener(){
			@Override
			public void onAnimationCancel(Animator animation) {
				// no op
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				// On end, the newest queued move starts directly without clearing animatingFrame,
				// so new requests keep queuing until the queue is empty.
				FPAPI.get().refreshVisibility();	
				repaintWorkaround();
				
				if(frameAnimationQueue.size() > 0){
					while(frameAnimationQueue.size() > 1){
						frameAnimationQueue.poll();
					}
					FPWebView.FrameAnimation frameAnimation = frameAnimationQueue.poll();
					animateFrame(frameAnimation);
				}
				else{
					animatingFrame = false;					
				}
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
				// no op
			}
			@Override
			public void onAnimationStart(Animator animation) {
				// no op
			}
		});

		
		// store the target frame right away because the animation below is asynchronous
		Rect r = new Rect(endX, endY, endX + endW, endY + endH); 
		// onLayout reads this entry for index 2, so it already sees the destination while the move
		// runs.
		FPAPI.gSetFrame[this.getIndex()] = r;
		this.animate().x(endX).y(endY);
	}

	protected void show(boolean bShow)
	{
		// Showing reattaches first; in both cases the parent is asked to recompute the transparent
		// region.
		if (bShow)
		{
			reattach();
			this.setVisibility(VISIBLE);
		}
		else
			this.setVisibility(INVISIBLE);
		this.getParent().requestTransparentRegion(this);
	}

	// the classes whose static methods the hub page may call
	private static final List<String> NATIVE_TARGETS = Arrays.asList("FPAPI", "Helper", "Storage", "Updater", "NativeUpdater",
			"SendingScreen", "FPVideoCapture", "FPScreenCapture", "FPNativeAudioPlayer", "FPNativeHubButton");

	private void nativeDispatch(String msg)
	{
		int nativeCallId = 0;
		try
		{
			JSONObject all          = FPAPI.get().createJSONObject(msg);
			           // Declared outside the try so the catch can answer the same id; a message
			           // without nativeCallID gives 0.
			           nativeCallId = all.optInt("nativeCallID");
			String     target       = all.optString("target");
			String     method       = all.optString("method");
			// strip anything after the plain method call, this is to enable deprecation messages to be passed with the method call
			int colon = method.indexOf(":");
			if(colon != -1){
				method = method.substring(0, colon);
			}

			JSONArray  arguments        = all.optJSONArray("arguments");
			// A message without an arguments array throws here, which the catch turns into an
			// empty-result callback.
			int        count            = arguments.length();
						
			if (target.equals("FPAPI") && method.equals("webViewEval") && nativeCallId == 0)  // fire and forget eval without a return value
				method = "webViewEvalNoReturnValue";
			
			// The check before Class.forName limits reflection to the named classes in this
			// package.
			if (!NATIVE_TARGETS.contains(target))
				throw new ClassNotFoundException("not a native call target: " + target);
			Class<?> targetClass = Class.forName("com.melrania." + target);  //NB class and method names are case sensitive
			
			Class[]  cArgs           = new Class[count];
			Object[] args            = new Object[count];
			for (int i=0; i<count; i++)
			{
				// Parameter types come from the runtime classes of the JSON values, so a target
				// must declare exactly those types, such as Integer or String rather than int;
				// JSON null arrives as JSONObject.NULL.
				Object o    = arguments.opt(i);
				cArgs[i]    = o.getClass();
				args[i]     = o;
			}
			
			Method m      = targetClass.getDeclaredMethod(method, cArgs);
			
			gCurrentNativeCallWebView = this;  // using this one set outside of the method isn't thread safe
			gCurrentNativeCallbackId = nativeCallId;
			  
			// Invoked with a null receiver, so only static methods can be called.
			Object result = m.invoke(null, args);

			gCurrentNativeCallWebView = null;
			gCurrentNativeCallbackId = -1;
			
			// methods with a non-void return type answer through a callback
			if(m.getReturnType() != Void.class && m.getReturnType() != void.class){
				doCallback(result, nativeCallId, false);
			}
		}
		catch(Exception e)
		{
			// Bad JSON, an unknown target or method, mismatched arguments or an exception thrown
			// by the method all land here.
			FPAPI.fpLog('d',TAG,"nativeDispatch exception: " + e.toString());
			gCurrentNativeCallWebView = null;
			gCurrentNativeCallbackId = -1;
			doCallback(null, nativeCallId, false); // the caller gets no result
		}
	}
	
	public void doCallback(Object result, int nativeCallId, boolean bKeep)
	{
	    // Id 7 with result 3 queues FPNativeCallback(7, {"result":3}, false); a null result, or
	    // one that put rejects such as a non-finite double, leaves the object empty.
	    JSONObject resultDict = new JSONObject();
	    if (result != null){
	    	try{
	    		resultDict.put("result", result);
	    	}
	    	catch(Exception e){
	    		// nothing we can do, we can't send nulls in the return dict
	    	}
	    }
	    String call = "FPNativeCallback(" + nativeCallId + ", " + resultDict.toString() + ", " + (bKeep ? "true" : "false") + ")";
	    
	    try{
	    	callbackQueue.put(call);
	    }
	    catch(Exception e){
	    }
	    
	}
    
    @JavascriptInterface
    public String pollCallback(){
    	String s = callbackQueue.poll();
    	// An empty string tells the page that nothing is waiting.
    	if (s==null){
    		s="";
    	}
    	return s;
    }
	
	/**
	 * Same queued format as doCallback, but the caller supplies the whole object, written through
	 * string concatenation, so a null object appears as null.
	 */
	public void nativeCallback(Integer nativeCallbackID, JSONObject jsonObject, boolean bKeep)
	{
		String bKeepString = bKeep ? "true" : "false";
		String nativeCallbackString = "FPNativeCallback(" + nativeCallbackID + ", " + jsonObject + ", "+ bKeepString +")";
		try{
			callbackQueue.put(nativeCallbackString);
		}
		catch(Exception e){
			// whatever we do at least they can retry the call on the JS side
		}
	}
	
	/**
	 * Bridge calls run on a thread other than the UI thread, so dispatch is posted to the UI
	 * handler.
	 */
	@JavascriptInterface
	public void setResult(String val)
    {
		if( ! val.contentEquals("undefined")){
			try{
				final JSONObject d = new JSONObject(val);
				final String msg = val;

				Runnable resultRunnable = new Runnable()
				{
					@Override
					public void run()
					{
				        // Only objects flagged bNewType are dispatched; other JSON objects are
				        // dropped.
				        boolean bNewType = d.optBoolean("bNewType");
				        if (bNewType)
				        	nativeDispatch(msg);
					}
				};
				FPAPI.get().getUIHandler().post(resultRunnable);
			}
			catch (JSONException e)
			{
				// ignore values that are not JSON objects
			}
		}
    }
	
	/**
	 * Runs the expression without waiting; errors are caught in the page and logged to the console
	 * rather than reported here.
	 */
	public void evalNoReturnValue(String expression)
	{
		String code = "javascript: try{" + expression + ";}catch(js_eval_err){console.log(console.log(\"Error <\" + js_eval_err.message + \"> occurred when evaluating JS - refer to logcat for originating call\"));}";
		FPAPI.fpLog('d',TAG,"evalNoReturnValue calling loadUrl with expression <" + expression + ">");
		loadUrl(code);
	}
	
	public String eval(String expression)
	{
		evalReturnValue = null;
		evalLatch = new FPCountDownLatch("FPWebView.eval",1);
		// Appending "" turns the value into a string and errors return '', so eval("1+2") yields
		// "3".
		String code = "javascript:JSInterface.setReturnValue((function(){try{return " + expression + "+\"\";}catch(js_eval_err){console.log(\"Error <\" + js_eval_err.message + \"> occured when evaluating JS - refer to logcat\"); return '';}})());";
		FPAPI.fpLog('d',TAG,"eval calling loadUrl with expression <" + expression + ">");
		// The calling thread then waits on the latch until setReturnValue arrives from the page.
		loadUrl(code);
		evalLatch.awaitWithWarnings();
		return evalReturnValue;
	}
	
	@JavascriptInterface
	public void setReturnValue(String value){
		// The value is stored before the count-down, so eval reads it only after waking.
		evalReturnValue = value;

		try{
			evalLatch.countDown();
		}
		catch(Exception e){
			// if we fail to do this the webview could hang but it's better than crashing
		}
	}
}
