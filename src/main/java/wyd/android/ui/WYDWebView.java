/*
 * Lets native code open, close, show or hide a web dialog through static methods that post
 * messages to a Handler. setActivity must run first, on the thread whose Looper should do the UI
 * work, because it creates the Handler there. The other methods only queue a message and return.
 * The handler alone creates, replaces and clears the current WYDWebViewUtil held in weiboDialog.
 */
package wyd.android.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import wyd.android.utils.WYDWebViewUtil;

public class WYDWebView {
	/**
	 * These are the message codes for m_handler; the two load codes are handled the same way.
	 */
	private static final int MSG_LOAD_URL = 1;
	private static final int MSG_LOAD_DATA = 2;
	private static final int MSG_ADD_TO_ACTIVITY = 3;
	private static final int MSG_CLOSE = 4;
	private static final int MSG_VISIBLE = 5;
	
	private static Handler m_handler = null;
    private static Activity m_activity = null;
    private static WYDWebViewUtil weiboDialog = null;
	
	/**
	 * Implemented in native code. Here didFinishLoadWeb is called right after the dialog is built
	 * and before show().
	 */
	public static native void didFinishLoadWeb();
	public static native void didFailLoadWebWithErrorMessage(final String errorMessage);
	public static native void didCloseWebView();

    public static void setActivity(Activity activity) {
        m_activity = activity;
		// The no-argument Handler binds to the Looper of the calling thread; each call to
		// setActivity replaces the handler.
		m_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				System.err.println("setActivity "+"what: "+msg.what);
                switch(msg.what) {
				case MSG_LOAD_URL:
					weiboDialog = new WYDWebViewUtil(m_activity, msg.obj.toString());
                    didFinishLoadWeb();
                    weiboDialog.show();
					break;
				case MSG_LOAD_DATA:
					weiboDialog = new WYDWebViewUtil(m_activity, msg.obj.toString());
                    didFinishLoadWeb();
                    weiboDialog.show();
					break;
				// Dismisses the dialog and clears the reference.
				case MSG_CLOSE:
					if (weiboDialog != null) {
						weiboDialog.dismiss();
						weiboDialog = null;
					}
					break;
				case MSG_VISIBLE:
					{
						// setVisible boxes its boolean into msg.obj, so this cast back to Boolean
						// always matches.
						Boolean visible = (Boolean) msg.obj;
						if (weiboDialog != null) {
							weiboDialog.setVisibility(visible);
						}
					}
					break;
                }
            }
		};
    }


	/**
	 *  创建WebView
	 *
	 *  @param x
	 *  @param y
	 *  @param width
	 *  @param height
	 *  @param url
	 *  @param imageName 占位图片
	 */
	public static void openWebWithNetUrl(int x, int y, int width, int height, String url, String imageName){
		System.out.print("java: openWebWithNetUrl \n");
		System.out.printf("java: url=%s \n", url);
		
		Message msg = new Message();
		msg.what = MSG_LOAD_URL;
		msg.obj = url;
		// Throws NullPointerException if setActivity has not run yet, since m_handler is still
		// null.
		m_handler.sendMessage(msg);
	}
    
	/**
	 *  创建WebView
	 *
	 *  @param x
	 *  @param y
	 *  @param width
	 *  @param height
	 *  @param name
	 *  @param imageName 占位图片
	 */
	public static void openWebWithLocalFile(int x, int y, int width, int height, String name, String imageName){
		System.out.print("java: openWebWithLocalFile \n");
		System.out.printf("java: filename=%s \n", name);
		
		Message msg = new Message();
		msg.what = MSG_LOAD_DATA;
		msg.obj = name;
		m_handler.sendMessage(msg);
	}
    
	/**
	 *  关闭web视图
	 *
	 */
	public static void closeWebView(){
		System.out.print("java: closeWebView \n");
		
		Message msg = new Message();
		msg.what = MSG_CLOSE;
		m_handler.sendMessage(msg);
	}
    
	/**
	 *  设置web视图显示或隐藏
	 *
	 *  @param visible
	 */
	public static void setVisible(boolean visible){
		System.out.print("java: setVisible \n");
		
		Message msg = new Message();
		msg.what = MSG_VISIBLE;
		msg.obj = visible;
		m_handler.sendMessage(msg);
	}
}
