/*
 * Full-screen translucent dialog that shows a web page, loaded from an http(s) URL or from an HTML
 * file in the app assets. onCreate builds a transparent root holding a bordered container with the
 * WebView inset by 10 dp, plus a close button at the top right. The back key is swallowed by the
 * dialog, the WebView and the spinner, so the dialog closes through the close button or a load
 * error. Both of those report to WYDWebView. The loading spinner is shown by MonitorWebClient when
 * a page starts and hidden when it finishes.
 */
package wyd.android.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import wyd.android.R;
import wyd.android.ui.WYDWebView;

public class WYDWebViewUtil extends Dialog {

    /**
     * Shared static layout params, reused by every instance: FILL for the WebView, WRAP for the
     * close button.
     */
    static FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    static FrameLayout.LayoutParams WRAP = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

    private ProgressDialog mSpinner;
    private WebView mWebView;
    private RelativeLayout webViewContainer;
    private RelativeLayout mContent;
    private static final String TAG = "Weibo-WebView";
    /**
     * Translucent, untitled theme, so the screen behind shows through around the container
     * margins.
     */
    private static int theme = android.R.style.Theme_Translucent_NoTitleBar;

    private String mUrl;

    /**
     * Only stores the URL; the views are built in onCreate, where mUrl must be non-null for
     * startsWith.
     */
    public WYDWebViewUtil(Context context, String url) {
        super(context, theme);
        mUrl = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, so this precedes
        // addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);

        mContent = new RelativeLayout(getContext());
        mContent.setBackgroundColor(Color.TRANSPARENT);
        // The spinner must exist before the WebView starts loading, since onPageStarted calls
        // mSpinner.show(). The close button is added after the container so the RelativeLayout
        // draws it on top.
        initSpinner();
        initUpWebView();
        initCloseButton();
        addContentView(mContent, new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The spinner is dismissed first, with failures only logged, so the dialog itself is always
     * dismissed.
     */
    protected void onBack() {
        try {
            mSpinner.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dismiss();
    }

    private void initSpinner() {
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
        // Back is consumed. Any other key closes the spinner and the dialog, and returning false
        // lets the key continue to default handling.
        mSpinner.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                Log.i(TAG, "Spinner onKey: " + keyCode);
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    onBack();
                    return false;
                }
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initUpWebView() {
        this.webViewContainer = new RelativeLayout(getContext());
        // The WebView also swallows back, so the key neither goes back in page history nor reaches
        // the dialog.
        this.mWebView = new WebView(getContext()) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            }
        };
        this.mWebView.setVerticalScrollBarEnabled(false);
        this.mWebView.setHorizontalScrollBarEnabled(false);
        this.mWebView.setWebViewClient(new MonitorWebClient());
        // Anything starting with "http", which includes "https", is loaded as a URL. Any other
        // string is read as an asset path and loaded with a null base URL; if reading fails, an
        // empty page is loaded after the failure is reported.
        if (mUrl.startsWith("http") || mUrl.startsWith("https")) {
            this.mWebView.loadUrl(mUrl);
        } else {
            String sharePageContent = getFileContent(mUrl);
            this.mWebView.loadDataWithBaseURL(null, sharePageContent, "text/html", "UTF-8", null);
        }
        this.mWebView.setLayoutParams(FILL);
        this.mWebView.setWebChromeClient(new WebChromeClient());
        WebSettings settings = this.mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setPluginState(PluginState.ON);
        settings.setDomStorageEnabled(true);
        settings.setRenderPriority(RenderPriority.HIGH);
        RelativeLayout.LayoutParams lpWebView = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Converts 10 dp to pixels, truncated by the int cast: density 2.0 gives 20 px on each
        // side, and density 1.5 gives 15 px.
        float density = getContext().getResources().getDisplayMetrics().density;
        lpWebView.leftMargin = (int) (10f * density);
        lpWebView.topMargin = (int) (10f * density);
        lpWebView.rightMargin = (int) (10f * density);
        lpWebView.bottomMargin = (int) (10f * density);
        // The WebView is inset inside the container, so the container's background drawable shows
        // as a frame around the page.
        this.webViewContainer.setBackgroundResource(R.drawable.weibosdk_dialog_bg);
        this.webViewContainer.addView(mWebView, lpWebView);
        RelativeLayout.LayoutParams lpContainer = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        Resources resources = getContext().getResources();
        // Dimension resources are already converted to pixels, so these margins need no density
        // scaling.
        lpContainer.leftMargin = resources.getDimensionPixelSize(R.dimen.webwiew_dialog_left_margin);
        lpContainer.rightMargin = resources
                .getDimensionPixelSize(R.dimen.webwiew_dialog_right_margin);
        lpContainer.topMargin = resources.getDimensionPixelSize(R.dimen.webwiew_dialog_top_margin);
        lpContainer.bottomMargin = resources
                .getDimensionPixelSize(R.dimen.webwiew_dialog_bottom_margin);

        mContent.addView(webViewContainer, lpContainer);

    }

    private void initCloseButton() {
        final ImageView closeButton = new ImageView(getContext());
        closeButton.setLayoutParams(WRAP);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            // The dialog is dismissed before WYDWebView.didCloseWebView is notified.
            public void onClick(View v) {
                onBack();
                WYDWebView.didCloseWebView();
            }
        });

        closeButton.setImageResource(R.drawable.close_icon);

        MarginLayoutParams mp = new MarginLayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // setMargins takes raw pixels, so this 15 px top offset is not scaled by density.
        mp.setMargins(0, 15, 0, 0);
        // This constructor copies the margins from mp; with only ALIGN_PARENT_RIGHT, the button
        // sits at the top right corner.
        RelativeLayout.LayoutParams lpCloseButton = new RelativeLayout.LayoutParams(
                mp);
        lpCloseButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        mContent.addView(closeButton, lpCloseButton);
    }

    /**
     * Returns the asset text with each line ending in a newline; on an IOException it tells the
     * native side of the failure and returns "".
     */
    private String getFileContent(String fileName) {
        // Reads line by line and appends '\n' to each line, including the last, so "a\r\nb"
        // becomes "a\nb\n".
        InputStream inputStream = null;
        BufferedReader bufReader = null;

        try {
            inputStream = getContext().getAssets().open(fileName);
            StringBuffer stringBuffer = new StringBuffer();
            bufReader = new BufferedReader(new InputStreamReader(inputStream));

            String line = null;
            while ((line = bufReader.readLine()) != null) {
                stringBuffer.append(line).append('\n');
            }

            String pageContent = stringBuffer.toString();
            return pageContent;
        } catch (IOException e) {
            e.printStackTrace();
            WYDWebView.didFailLoadWebWithErrorMessage(e.getMessage());
            return "";
        } finally {
            // Close failures are only logged, so the value chosen in try or catch is still
            // returned.
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * INVISIBLE keeps the WebView's layout space; the call does nothing before onCreate has
     * created the view.
     */
    public void setVisibility(boolean value) {
        if (mWebView != null) {
            if (value)
                mWebView.setVisibility(View.VISIBLE);
            else
                mWebView.setVisibility(View.INVISIBLE);
        }
    }

    private class MonitorWebClient extends WebViewClient {
        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
         * java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "Redirect URL: " + url);

            // An "sms:" link opens the messaging app with the rest of the URL as the address:
            // "sms:12345" gives "12345". Returning true stops the WebView from loading the link
            // itself.
            if (url.startsWith("sms:")) {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.putExtra("address", url.replace("sms:", ""));
                sendIntent.setType("vnd.android-dir/mms-sms");
                getContext().startActivity(sendIntent);

                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int,
         * java.lang.String, java.lang.String)
         */
        public void onReceivedError(WebView view, int errorCode,
                String description, final String failingUrl) {

            // Each cleanup step swallows its own exception, so the dialog is always dismissed and
            // the failure description is always reported.
            try {
                mWebView.stopLoading();
            } catch (Exception e) {
            }

            try {
                mWebView.clearView();
            } catch (Exception e) {
            }

            if (mWebView.canGoBack()) {
                mWebView.goBack();
            }

            Log.d(TAG, "onReceivedError: " + description);
            dismiss();
            WYDWebView.didFailLoadWebWithErrorMessage(description);
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
         * java.lang.String, android.graphics.Bitmap)
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted URL: " + url);
            super.onPageStarted(view, url, favicon);
            // Shown on every page start, including redirects; onPageFinished hides it only when it
            // is showing.
            mSpinner.show();

        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
         * java.lang.String)
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished URL: " + url);
            super.onPageFinished(view, url);
            if (mSpinner.isShowing()) {
                mSpinner.dismiss();
            }
            // Makes the page visible again after setVisibility(false) hid it.
            mWebView.setVisibility(View.VISIBLE);
        }
    }
}
