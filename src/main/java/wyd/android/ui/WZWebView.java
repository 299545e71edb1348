/*
 * Shows a web page as an overlay above a cocos2d-x activity: a centered RelativeLayout holds a
 * WebView, and an optional close button built from an asset image sits at its top right corner.
 * The public static entry points compute layout parameters on the caller's thread, then post
 * messages to a Handler created in setActivity, which performs all view work. setActivity must run
 * before any other call, because it creates the handler and both layouts. Page finish, a
 * two-minute load timeout and close-button taps are reported to native code through queueEvent on
 * the GL thread. All state is static and shared, so there is only one overlay at a time.
 */
package wyd.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;

public class WZWebView
{
	/**
	 * Null means no dialog is showing; clossProgressDialog dismisses the dialog and sets this back
	 * to null.
	 */
	private static ProgressDialog progressDialog;
	private static ImageButton closeButton;
	/**
	 * The requested close-button size, stored by initFrameLayout; it enlarges the overlay and sets
	 * the target size for scaling the button image.
	 */
	private static int closeBtnWidth;
	private static int closeBtnHeight;
	/**
	 * Feeds the overview-mode and wide-viewport settings of each new WebView; setActivity resets
	 * it to false.
	 */
	private static boolean pageIsFit;	
	
	/**
	 * layoutParams places rl_two in the activity content, and lp0 places rl inside rl_two; both
	 * are rebuilt on every open call.
	 */
	private static FrameLayout.LayoutParams layoutParams;
	private static RelativeLayout.LayoutParams lp0;
	
	static WebView webView;
	static Activity m_activity;
	static Handler handler;
	
	/**
	 * Asset path of the close image from the latest open call; null or empty means no button is
	 * built.
	 */
	private static String closeImage = null;
	private static final int MSG_LOAD_URL = 1;//网络文件
	private static final int MSG_LOAD_DATA = 2;//本地文件
	private static final int MSG_ADD_TO_ACTIVITY = 3;
	private static final int MSG_CLOSE = 4;
	private static final int MSG_VISIBLE = 5;
	
	/**
	 * rl_two holds rl and the close button, and rl holds the WebView, so the button is layered
	 * over the page's corner.
	 */
	private static RelativeLayout rl_two;
	private static RelativeLayout rl;

	/**
	 * 1 * 120 * 1000 = 120000 ms, so a page load has two minutes to finish.
	 */
	private static final int TIME_OUT_MS = 1 * 120 * 1000;
	/**
	 * Null when no timeout is pending; cancelled whenever a page finishes or the overlay closes.
	 */
	static Timer timer;

    /**
     * Creates the handler on the calling thread's looper, so that thread performs every later view
     * change; calling this again replaces the handler and both layouts.
     */
    public static void setActivity(Activity activity)
    {
    	m_activity = activity;
    	pageIsFit = false;
    	
    	rl_two = new RelativeLayout(m_activity);
    	rl = new RelativeLayout(m_activity);
    	handler = new Handler()
    	{
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    // msg.obj is the URL string set by openWebWithNetUrl.
                    case MSG_LOAD_URL:
                    {
                    	initWebView();
                   	 	removeCloseButton();
                   	 	initCloseButton(closeImage);
                        // Each layout is detached from any earlier parent before being added
                        // again, because adding a view that already has a parent throws
                        // IllegalStateException.
                        if (rl.getParent() != null) {
    						((ViewGroup) rl.getParent()).removeView(rl);
    					}
                        rl_two.addView(rl);
                        if (rl_two.getParent() != null) {
    						((ViewGroup) rl_two.getParent()).removeView(rl_two);
    					}
                    	// layoutParams carries the centering margins computed by initFrameLayout.
                    	m_activity.addContentView(rl_two, layoutParams);
                        
                        removeCloseButton();
                        initCloseButton(closeImage);
						System.out.printf("m_layoutParams.y=%d \n", layoutParams.topMargin);

                    	showProgressDialog();
                        webView.loadUrl((String)msg.obj);
                    }
                        break;
                     case MSG_LOAD_DATA:
                    {
                        initWebView();
                   	 	removeCloseButton();
                   	 	initCloseButton(closeImage);
                   	 	// The asset is read on the handler's thread before the views are attached.
                   	 	String content = getFileContent((String)msg.obj);
                   	 	System.out.printf("java: content=%s \n",content);
                        if (rl.getParent() != null) {
    						((ViewGroup) rl.getParent()).removeView(rl);
    					}
                        rl_two.addView(rl);
                        if (rl_two.getParent() != null) {
    						((ViewGroup) rl_two.getParent()).removeView(rl_two);
    					}
                    	m_activity.addContentView(rl_two, layoutParams);
                    	
                    	removeCloseButton();
                        initCloseButton(closeImage);

                        showProgressDialog();
						System.out.printf("m_layoutParams.y=%d \n", layoutParams.topMargin);

                        // getFileContent returns "" when the asset cannot be opened, so a missing
                        // or empty file removes the view, its progress dialog and close button.
                        if (content.length() > 0)
                        {
                           webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8",null);
                        }
                        else
                        {
                        	removeWebView();
                        	clossProgressDialog();
                        	removeCloseButton();
                        }
                    }
                        break;
                    // Re-attaches the existing layouts and close button without creating a new
                    // WebView or loading anything.
                    case MSG_ADD_TO_ACTIVITY:
                    {
                        if (rl.getParent() != null) {
    						((ViewGroup) rl.getParent()).removeView(rl);
    					}
                        rl_two.addView(rl);
                        if (rl_two.getParent() != null) {
    						((ViewGroup) rl_two.getParent()).removeView(rl_two);
    					}
                    	m_activity.addContentView(rl_two, layoutParams);
                    	
                    	removeCloseButton();
                        initCloseButton(closeImage);

						System.out.printf("m_layoutParams.y=%d \n", layoutParams.topMargin);
                    }
                        break;
                    // The pending timeout is cancelled first so it cannot send a second close or
                    // report a failure after the overlay is gone.
                    case MSG_CLOSE:
                    	if (timer != null)
                    	{
                    		timer.cancel();
                    		timer.purge();
                    		timer = null;
                    	}
                    	
                    	removeWebView();
                        removeCloseButton();
                        clossProgressDialog();
                    break;
                    case MSG_VISIBLE:
                    {
                    	// msg.obj is the Boolean boxed by setVisible; INVISIBLE hides the views
                    	// but keeps their layout space.
                    	Boolean visible = (Boolean)msg.obj;
                    	if(null != webView){
                    		if(visible){
                    			System.out.println("webview set visible true");
                    			webView.setVisibility(View.VISIBLE);
                    		} else {
                    			System.out.println("webview set visible false");
                    			webView.setVisibility(View.INVISIBLE);
                    		}
                    	}
                    	if(null != closeButton){
                    		if(visible){
                    			closeButton.setVisibility(View.VISIBLE);
                    		} else {
                    			closeButton.setVisibility(View.INVISIBLE);
                    		}
                    	}
                    }
                    	break;
                    default:
                        break;
                }
            }
        };	
    }

    /**
     * Destroys the WebView and clears the reference only when it has a parent; a WebView with no
     * parent is left in place and still referenced.
     */
    private static void removeWebView()
    {
        if (webView != null)
        {
        	if (webView.getParent() != null) 
            {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.clearView();
                webView.destroy();
                webView = null;
            }
        }
    }
    
    /**
     * As with removeWebView, the reference is cleared only when the button is attached to a
     * parent.
     */
    private static void removeCloseButton()
    {
    	if(closeButton != null)
    	{
    		if (closeButton.getParent() != null) 
            {
                ((ViewGroup) closeButton.getParent()).removeView(closeButton);
                closeButton.destroyDrawingCache();
                closeButton = null;
            }
    	}
    }

	/**
	 * removeWebView runs first, so a new WebView is built only when webView ends up null, which
	 * means either no view existed or the old one was attached and has been destroyed.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private static void initWebView()
    {
    	removeWebView();

		if(webView == null)
		{
			webView = new WebView(m_activity){
				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event)
				{
					// Returning true consumes the back key, so the superclass never handles it.
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						return true;
					}
					return super.onKeyDown(keyCode, event);
				}
			};

			// pageIsFit is applied only when the view is created; setScalesPageToFit changes these
			// settings on a view that already exists.
			webView.getSettings().setLoadWithOverviewMode(pageIsFit);
			webView.getSettings().setUseWideViewPort(pageIsFit);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

			webView.setWebChromeClient(new WebChromeClient());
			webView.setWebViewClient(new WebViewClient()
			{
				public void onPageStarted(final WebView view, String url, Bitmap favicon)
				{
					super.onPageStarted(view, url, favicon);
					//超时回退
					// A new page start replaces the timeout of any earlier page.
					if (timer != null)
					{
						timer.cancel();
					}
					// Each page start replaces the earlier timer, so only the newest page's
					// timeout can fire.
					timer = new Timer();

					TimerTask timeTask = new TimerTask()
					{
						public void run()
						{
							// TimerTask runs on the timer's own thread, so the progress check is
							// posted to the WebView's thread.
							webView.post(new Runnable()
							{
								public void run()
								{
									int proc = webView.getProgress();
									// Progress still below 100 after two minutes counts as a
									// failure: the overlay is closed through MSG_CLOSE and native
									// code is told "load page".
									if (proc < 100)
									{
										System.out.print("java: webView load web timeout \n");

									    Message msg = new Message();
									    msg.what = MSG_CLOSE;
									    handler.sendMessage(msg);

										// queueEvent runs the native callback on the cocos2d-x GL
										// thread rather than the UI thread.
										if (m_activity != null && m_activity instanceof Cocos2dxActivity)
										{
											Cocos2dxActivity cocos2dxActivity = (Cocos2dxActivity) m_activity;
											cocos2dxActivity.getGLSurfaceView().queueEvent(new Runnable()
											{
												public void run()
												{
													didFailLoadWebWithErrorMessage("load page");
												}
											});
										}

										if (timer != null)
										{
											timer.cancel();
											timer.purge();
											timer = null;
										}
									}
								}
							});
						}
					};
					// The check runs once, after TIME_OUT_MS (120000 ms = 2 minutes), unless
					// onPageFinished or a close cancels the timer first.
					timer.schedule(timeTask, TIME_OUT_MS);
				}

				// Dismisses the dialog, tells native code the page finished, and cancels the
				// timeout so it cannot fire for this page.
				public void onPageFinished(WebView view, String url)
				{
					super.onPageFinished(view, url);

					clossProgressDialog();
					if(m_activity != null && m_activity instanceof Cocos2dxActivity){
						Cocos2dxActivity cocos2dxActivity = (Cocos2dxActivity)m_activity;
						cocos2dxActivity.getGLSurfaceView().queueEvent(new Runnable(){
							public void run(){
								didFinishLoadWeb();
							}
						});
					}

					if (timer != null)
					{
						timer.cancel();
						timer.purge();
						timer = null;
					}
				}
				
				// Every link loads inside this same WebView; returning true marks the navigation
				// as handled here.
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					view.loadUrl(url);  
					return true;  
				} 
			});

			// lp0 gives rl an inset of 0.3 of the button size inside rl_two; the WebView then
			// fills rl at width + btnW by height + btnH, centered.
			rl.setLayoutParams(lp0);
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
			lp1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			lp1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			webView.setLayoutParams(lp1);	

			if (webView.getParent() != null) 
			{
	            ((ViewGroup) webView.getParent()).removeView(webView);
	        }

			rl.addView(webView);
		}
    }

    /**
     * Example with a 1280x720 screen, width 800, height 500 and a 40x40 button: mLeft = (1280 -
     * 840) * 0.5 = 220, mTop = (720 - 540) * 0.5 = 90, mRight = 1280 - 220 - 800 = 260, mBottom =
     * 720 - 90 - 500 = 130, and lp0's margins are 12 px on every side.
     */
    private static void initFrameLayout(int x, int y, int width, int height, int btnWidth,
			int btnHeight){
    	closeBtnWidth = btnWidth;
    	closeBtnHeight = btnHeight;

    	layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
    			ViewGroup.LayoutParams.FILL_PARENT);
    	//屏幕
    		layoutParams.leftMargin = 0;
    		layoutParams.topMargin = 0;
    		layoutParams.width = width + closeBtnWidth;
    		layoutParams.height = height + closeBtnHeight;

        lp0 = new RelativeLayout.LayoutParams(width + closeBtnWidth, height + closeBtnHeight);
    	lp0.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    	lp0.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

    	m_activity.getResources().getConfiguration();
    	Display display = m_activity.getWindowManager().getDefaultDisplay();

    	int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        int Left = x;
        int Top = y;
        int Right = (screenWidth - x - width) > 0 ? (screenWidth - x - width) : 0;
        int Bottom = (screenHeight - y - height) > 0 ? (screenHeight - y - height) : 0;

        int mLeft = (int) ((screenWidth - (width + closeBtnWidth)) * 0.5);
        int mTop = (int) ((screenHeight - (height + closeBtnHeight)) * 0.5);
        int mRight = screenWidth - mLeft - width;
        int mBottom = screenHeight - mTop - height;

    	layoutParams.setMargins(mLeft, mTop, mRight, mBottom);
        lp0.setMargins((int) (closeBtnWidth * 0.3), (int) (closeBtnHeight * 0.3),
       		(int)(closeBtnWidth * 0.3), (int)(closeBtnHeight * 0.3));
    }
    
    /**
     * The null check lets this run any number of times; clearing the field lets showProgressDialog
     * know no dialog is open.
     */
    public static void clossProgressDialog(){
		if(progressDialog != null){
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
	}
    
    /**
     * Any earlier dialog is dismissed first so at most one is shown; a touch outside the dialog
     * cancels it.
     */
    public static void showProgressDialog(){
    	clossProgressDialog();
    	progressDialog = new ProgressDialog(m_activity);
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.show();
    }
    
   	 /**
   	  * AssetManager paths are relative to the assets folder, so a leading "assets/" is removed:
   	  * "assets/ui/close.png" becomes "ui/close.png", while "ui/close.png" is kept unchanged.
   	  */
   	 private static void initCloseButton(String imageName){
   		 removeCloseButton();
   		 if(imageName != null && imageName.length() > 0){
	   		int slash = imageName.indexOf("/");
	   		String name = slash >= 0 ? imageName.substring(0, slash) : "";
	   		if (name.equals("assets")) {
	   			imageName = imageName.substring(imageName.indexOf("/")+1);
			}
	   		if(closeButton == null){
	   			closeButton = new ImageButton(m_activity);
	   		}
	   		AssetManager am = m_activity.getAssets();
	   		InputStream is = null;
	   		try {

				DisplayMetrics dm = new DisplayMetrics();
				m_activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

				is = am.open(imageName);
				//图片
	            Bitmap bmp = BitmapFactory.decodeStream(is);
	            is.close();
	            // Example: an 80x80 image with a 40x40 button gives scales of 0.5; a 1280x720
	            // screen gives 1280/960 = 1.333 and 720/640 = 1.125, the smaller one being 1.125,
	            // so the final factor is 0.5625 and the button is about 45x45; the screen factor
	            // never drops below 0.5.
	            double scaleW = (double)closeBtnWidth / bmp.getWidth();
				double scaleH = (double)closeBtnHeight / bmp.getHeight();

				Display mDisplay = m_activity.getWindowManager().getDefaultDisplay();

				int screenWidth = mDisplay.getWidth();
				int screenHeight = mDisplay.getHeight();

				float realScalWidth = 1.0f;
				float realScalHeight = 1.0f;
				realScalWidth = screenWidth / 960.0f;
				realScalHeight = screenHeight / 640.0f;
				float realScal = realScalWidth < realScalHeight ? realScalWidth : realScalHeight;

				if(realScal < 0.5)
					realScal = 0.5f;

	       		 // 取得想要缩放的matrix对象
		         Matrix matrix = new Matrix();
		         matrix.postScale((float)scaleW * realScal, (float)scaleH * realScal);

		         // 得到新的图片
		         Bitmap reSizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		         closeButton.setImageBitmap(reSizeBmp);
		         closeButton.setPadding(0,0,0,0);
		         // Zero alpha hides the button's default background so only the image shows.
		         closeButton.getBackground().setAlpha(0);

		         RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(reSizeBmp.getWidth(), reSizeBmp.getHeight());
		         lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		         lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		         closeButton.setLayoutParams(lp2);
		         
		         if (closeButton.getParent() != null) 
		 		{
		             ((ViewGroup) closeButton.getParent()).removeView(closeButton);
		         }
		         rl_two.addView(closeButton);

		         // The close is posted through the handler; native code is then notified on the GL
		         // thread even if webView was already null.
		         closeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if( webView != null)
                	 		closeWebView();

	                    if(m_activity != null && m_activity instanceof Cocos2dxActivity){
	                    	Cocos2dxActivity cocos2dxActivity = (Cocos2dxActivity)m_activity;
	                    	cocos2dxActivity.getGLSurfaceView().queueEvent(new Runnable(){
								public void run(){
									didCloseWebView();
								}
							});
                		}
             		}
                });
	        } catch (IOException e) {
				e.printStackTrace();
			}
   		 }
   	}

    /**
     * Layout parameters and closeImage are set before the message is sent, so the handler reads
     * this call's values.
     */
    public static void openWebWithNetUrl(int x, int y, int width, int height, String url, String imageName, int btnW, int btnH){
    	System.out.print("java: openWebWithNetUrl \n");
    	System.out.printf("java: url=%s \n", url);

    	initFrameLayout(x, y, width, height, btnW, btnH);

    	closeImage = imageName;
    	Message msgInit = new Message();
        msgInit.what = MSG_LOAD_URL;
        msgInit.obj = url;
        handler.sendMessage(msgInit);
    }

    /**
     * filename is an asset path; an asset that is missing or empty closes the overlay again
     * instead of showing a page.
     */
    public static void openWebWithLocalFile(int x, int y, int width, int height, String filename, String imageName, int btnW, int btnH){
    	System.out.print("java: openWebWithLocalFile \n");
    	System.out.printf("java: filename=%s \n", filename);

    	initFrameLayout(x, y, width, height, btnW, btnH);

    	closeImage = imageName;
    	Message msgInit = new Message();
        msgInit.what = MSG_LOAD_DATA;
        msgInit.obj = filename;
        handler.sendMessage(msgInit);
    }

    /**
     * Every step of MSG_CLOSE checks for null, so closing with nothing open has no effect.
     */
    public static void closeWebView()
	{
		System.out.print("java: closeWebView \n");

		Message msgInit = new Message();
        msgInit.what = MSG_CLOSE;
        handler.sendMessage(msgInit);
    }

    /**
     * The flag is boxed because Message.obj holds an Object; MSG_VISIBLE unboxes it.
     */
    public static void setVisible(boolean visible) {
    	System.out.print("java: setVisible \n");

		Message msgInit = new Message();
        msgInit.what = MSG_VISIBLE;
        msgInit.obj = new Boolean(visible);
        handler.sendMessage(msgInit);
	}
    
    /**
     * This runs on the caller's thread, not through the handler; the stored value also applies to
     * the next WebView created.
     */
    public static void setScalesPageToFit(boolean isFit)
    {
    	pageIsFit = isFit;
    	if(webView != null){
    		webView.getSettings().setLoadWithOverviewMode(pageIsFit);
    		webView.getSettings().setUseWideViewPort(pageIsFit);
    	}
    }
    
    /**
     * Reads the asset line by line, appending '\n' after each line, so the last line always ends
     * in a newline; bytes are decoded with the platform default charset.
     */
    private static String getFileContent(String name) {
    	InputStream is = null;
		try {
			is = m_activity.getAssets().open(name);
		} catch (IOException e) {
			e.printStackTrace();
			// A failed open returns "", which the caller treats as no page.
			return "";
		}
    	 StringBuffer strBuffer = new StringBuffer();
	        BufferedReader bufReader;
	        try {
		        bufReader = new BufferedReader(new InputStreamReader(is));
		        String line = null;
		        while((line = bufReader.readLine()) != null)
		        {
		        	strBuffer.append(line);
		        	strBuffer.append('\n');
		        }
				// A read error partway through skips close and returns whatever text was collected
				// so far.
				bufReader.close();
	        } catch (IOException e) {
			}

	        return strBuffer.toString();
	}
	
	/**
	 * These are implemented in native code and are called here only through queueEvent, on the GL
	 * thread.
	 */
	public static native void didFinishLoadWeb();

    public static native void didFailLoadWebWithErrorMessage(String errorMessage);

    public static native void didCloseWebView();
}
