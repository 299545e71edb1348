/*
 * Keeps the activity and GL surface view handed in by setActivity and setGLSurfaceView and
 * dispatches runnables to the GL or UI thread through them. Each dispatch method tries the direct
 * route first and then falls back to a Handler.
 */
package wyd.android.utils;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class WZRunnableUtils {
	protected static final String TAG = "WZRunnableUtils";

	protected static Activity m_activity = null;
	protected static Cocos2dxGLSurfaceView m_glSurfaceView = null;
	protected static Handler m_mainThreadHandler = null;
	protected static Handler m_glThreadHandler = null;

	public static void setGLSurfaceView(Cocos2dxGLSurfaceView glView)
	{
		m_glSurfaceView = glView;
		// A view's handler is null until the view is attached, so this fallback may stay empty.
		m_glThreadHandler = m_glSurfaceView.getHandler();
	}

	public static void setActivity(Activity ac) {
		m_activity = ac;
		m_mainThreadHandler = new Handler(m_activity.getMainLooper());
	}

	public static void runOnGLThread(Runnable r)
	{
		if (m_glSurfaceView != null)
		{
			// queueEvent is used whenever a view is set, even if a handler is also present.
			m_glSurfaceView.queueEvent(r);
		}
		else if (m_glThreadHandler != null)
		{
			m_glThreadHandler.post(r);
		}
		else
		{
			// With neither route available, the runnable runs synchronously on the calling thread.
			Log.i(TAG, "call runnable invoked on main thread");
			r.run();
		}
	}

	public static void runOnMainThread(Runnable r)
	{
		if (m_activity != null)
		{
			// If neither the activity nor the handler is set, the runnable is silently dropped.
			m_activity.runOnUiThread(r);
		}
		else if(m_mainThreadHandler != null )
		{
			m_mainThreadHandler.post(r);
		}
	}
}
