/*
 * Tests two web-view bridges: WZWebView puts a WebView and a close ImageButton into the activity's
 * content frame, and WYDWebView shows a WebView in a Dialog. Opening, hiding and closing are
 * posted to the main thread, so each call is followed by idling the main looper before views are
 * checked. NativeCalls.take returns and clears the native callbacks recorded so far, so each
 * assertion sees only the calls made since the previous take.
 */
package wyd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import game.NativeCalls;
import wyd.android.ui.WYDWebView;
import wyd.android.ui.WZWebView;

public class WebViewTest extends GameHarness {
    private static final String URL = "http://127.0.0.1/news";

    /**
     * Searches depth-first, checking the view itself before its children, and returns the first
     * match or null. The cast rests on the isInstance check.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View content() {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void overlayOpensAUrlAndItsCloseButtonClosesIt() {
        WZWebView.openWebWithNetUrl(0, 0, 400, 300, URL, "close.png", 40, 40);
        idleMainLooper();
        WebView webView = find(content(), WebView.class);
        ImageButton closeButton = find(content(), ImageButton.class);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(closeButton != null);

        // Robolectric's WebView loads nothing, so the test fires onPageFinished itself and expects
        // exactly one native callback.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
        assertEquals("WZWebView.didFinishLoadWeb()\n", NativeCalls.take());

        // Clicking close must remove both views and report didCloseWebView.
        closeButton.performClick();
        idleMainLooper();
        assertNull(find(content(), WebView.class));
        assertNull(find(content(), ImageButton.class));
        assertEquals("WZWebView.didCloseWebView()\n", NativeCalls.take());
    }

    @Test
    public void overlayLoadsALocalFileHidesAndCloses() {
        WZWebView.openWebWithLocalFile(0, 0, 400, 300, "notice.html", "assets/close.png", 40, 40);
        idleMainLooper();
        WebView webView = find(content(), WebView.class);
        // A local file arrives through loadDataWithBaseURL and not through loadUrl, so the test
        // checks the loaded data for its text.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Game notice"));

        WZWebView.setVisible(false);
        idleMainLooper();
        // Hiding makes the web view and its button INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(View.INVISIBLE, find(content(), ImageButton.class).getVisibility());

        WZWebView.closeWebView();
        idleMainLooper();
        assertNull(find(content(), WebView.class));
        assertNull(find(content(), ImageButton.class));
    }

    /**
     * Opens by URL or by local file with an empty string as the last argument, and returns the
     * dialog Robolectric saw shown last.
     */
    private Dialog openDialog(boolean url) {
        if (url) {
            WYDWebView.openWebWithNetUrl(0, 0, 400, 300, URL, "");
        } else {
            WYDWebView.openWebWithLocalFile(0, 0, 400, 300, "notice.html", "");
        }
        idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void dialogOpensAUrlAndCloses() {
        Dialog dialog = openDialog(true);
        assertTrue(dialog.isShowing());
        WebView webView = find(dialog.getWindow().getDecorView(), WebView.class);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        // Unlike the overlay, the dialog reports didFinishLoadWeb without the test firing
        // onPageFinished.
        assertEquals("WYDWebView.didFinishLoadWeb()\n", NativeCalls.take());

        WYDWebView.closeWebView();
        idleMainLooper();
        assertFalse(dialog.isShowing());

        dialog = openDialog(true);
        // The first ImageView in the dialog closes it on click without idling. Nothing was taken
        // since the second open, so its finish callback comes back together with the close.
        find(dialog.getWindow().getDecorView(), ImageView.class).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("WYDWebView.didFinishLoadWeb()\nWYDWebView.didCloseWebView()\n", NativeCalls.take());
    }

    @Test
    public void dialogLoadsALocalFileHidesAndClosesOnALoadError() {
        Dialog dialog = openDialog(false);
        WebView webView = find(dialog.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Game notice"));

        WYDWebView.setVisible(false);
        idleMainLooper();
        assertEquals(View.INVISIBLE, webView.getVisibility());
        WYDWebView.setVisible(true);
        idleMainLooper();
        assertEquals(View.VISIBLE, webView.getVisibility());

        // Discards the earlier callbacks so that only the error's callback is checked.
        NativeCalls.take();
        // A load error must close the dialog and pass its description to the native side.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup failed", URL);
        assertFalse(dialog.isShowing());
        assertEquals("WYDWebView.didFailLoadWebWithErrorMessage(host lookup failed)\n", NativeCalls.take());
    }
}
