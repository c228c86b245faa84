/*
 * Shows a full-screen dialog with a WebView that loads a given URL with a time stamp added, plus a
 * close image in the top-left corner. Its size comes from the display minus an
 * orientation-dependent margin. The inner DialogWebViewClient watches navigation. Non-http schemes
 * go to the system through a VIEW intent. The two server notify URLs close the dialog, and the
 * pay-notify one is also fetched on a worker thread, whose reply starting with "SUCCESS" calls
 * paySuccess on the game activity. A progress spinner stays up while each page loads.
 */
package com.sydavex.jmsg;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sydavex.jmsg.aligames.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Dialog that shows a web page (used for payment) in a WebView
 * with a close button.
 */
public class WebDialog extends Dialog {
    /**
     * Margins in dp subtracted from the dialog's width and height: 30 by 30 in landscape, 40 by 60
     * in portrait.
     */
    static final float[] DIMENSIONS_DIFF_LANDSCAPE = {30, 30};
    static final float[] DIMENSIONS_DIFF_PORTRAIT = {40, 60};
    /**
     * Shared layout that makes the WebView fill mContent.
     */
    static final FrameLayout.LayoutParams FILL =
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT);
    static final int MARGIN = 4;
    static final int PADDING = 2;
    static final String DISPLAY_STRING = "touch";
    static final int BLUE = 0xFF6D84B4;

    /**
     * setUpWebView rewrites this field by appending a separator, so it holds the modified URL from
     * then on.
     */
    private String mUrl;
    private ProgressDialog mSpinner;
    private RelativeLayout mRelativeLayout;
    private WebView mWebView;
    private LinearLayout mContent;
    private jmsg gameActivity;

    /**
     * Kept in a field so the worker thread started by payResult can read it. A second payResult
     * call before that thread reads it would replace it.
     */
    private String mPayUrl;

    /**
     * Constructor for the new dialog.
     * 
	 * @param activity the game activity
	 * @param url the {@link java.lang.String} address to launch in the WebView (required)
	 */
    public WebDialog(Activity activity, String url) {
        super(activity);
        // The cast throws ClassCastException unless the activity is a jmsg.
        gameActivity = (jmsg)activity;
        mUrl = url;
    }

    /**
     * Builds the dialog layout: a loading spinner, the WebView and a close button.
     * 
     * @param savedInstanceState {@link android.os.Bundle}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// Window features must be requested before any content is added, which happens at the end
    	// of this method.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
        mRelativeLayout = new RelativeLayout(getContext());
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);

        ImageView img = new ImageView(getContext());
        img.setImageResource(R.drawable.close);
        RelativeLayout.LayoutParams l_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        l_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        l_params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        img.setLayoutParams(l_params);
        img.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (WebDialog.this.isShowing()) {
                    WebDialog.this.dismiss();
                }
            }
        });

        Display display = getWindow().getWindowManager().getDefaultDisplay();        
        // Width starts at 80% of the display and height at the full display. For example, with a
        // 1280x720 landscape display at density 2, width = 1024 - 60 = 964 and height = 720 - 60 =
        // 660.
        int width = (int)(display.getWidth() * 0.8f);
        int height = display.getHeight();
        
        float density = getContext().getResources().getDisplayMetrics().density;
        float[] dimensionsDiff;
        int orientation = getContext().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dimensionsDiff = DIMENSIONS_DIFF_LANDSCAPE;
        } else {
            dimensionsDiff = DIMENSIONS_DIFF_PORTRAIT;
        }
        
        // This must come after mContent exists, because the WebView is added into it.
        setUpWebView();
        
        // params
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        mContent.setLayoutParams(linearParams);
        
        // The close image is added after mContent, so it draws above the WebView.
        mRelativeLayout.addView(mContent);
        mRelativeLayout.addView(img);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(width - ((int)(dimensionsDiff[0] * density + 0.5f)), height - ((int)(dimensionsDiff[1] * density + 0.5f)));
        addContentView(mRelativeLayout, relativeParams);        
    }

    private void setUpWebView() {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new DialogWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);
        
        Time time = new Time();
        time.setToNow();
        // A query mark after the first character means a query already exists, so "&" is used;
        // otherwise "?" is. For example, "p?x=1" becomes "p?x=1&time=" followed by yyyyMMddHHmmss.
        if (mUrl.indexOf("?") > 0)
        	mUrl += "&";
        else
        	mUrl += "?";
        mWebView.loadUrl(mUrl + "time=" + time.format("%Y%m%d%H%M%S"));
        mWebView.setLayoutParams(FILL);
        mContent.addView(mWebView);
    }
    
    
    /**
     * Any failure, such as no app handling the scheme, is swallowed, and the dialog stays open.
     */
    private void toLoadInnerApp(String url) {
        try {
	        Intent intent = new Intent("android.intent.action.VIEW");
	        intent.setData(Uri.parse(url));
	        gameActivity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    private class DialogWebViewClient extends WebViewClient {
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// true stops the WebView from loading the URL. That is the result for empty URLs and
        	// non-http schemes. false lets http and https load.
        	boolean ret = true;
        	if (!TextUtils.isEmpty(url)) {
	        	// The https test never changes the result, because any https URL already starts
	        	// with "http".
	        	if (!url.startsWith("http") && !url.startsWith("https")) {
	        		toLoadInnerApp(url);
	        	}
	        	else {
	        		// Both notify URLs close the dialog, but only the pay one checks the result.
	        		// Since ret stays false, the WebView still starts loading the URL after the
	        		// dismiss.
	        		if (url.startsWith("http://game-server.example:8080/sgyxPay/api/iapwebPayNotify.do") || url.startsWith("http://game-server.example:8080/sgyxPay/api/iapwebCancelNotify.do")) {
		            	Log.d("YIJIE_IPAY", "url = " + url);
		            	if (url.startsWith("http://game-server.example:8080/sgyxPay/api/iapwebPayNotify.do")) {
		            		payResult(url);
		            	}
		            	if (WebDialog.this.isShowing()) {
		                    WebDialog.this.dismiss();
		                }
		            }
	        		ret = false;
	        	}
        	}
            return ret;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error closes the whole dialog.
            WebDialog.this.dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shown on every page start, redirects included, and hidden again in onPageFinished.
            mSpinner.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mSpinner.dismiss();
        }
    }
    
    private void payResult(String url) {
    	mPayUrl = url;
    	new Thread() {
    		@Override
    		public void run() {
    			try {
    				URL urlConn = new URL(mPayUrl);
    				HttpURLConnection con = (HttpURLConnection) urlConn.openConnection();
    				// Connecting times out after 3 seconds, but no read timeout is set. Redirects
    				// are not followed, so a 3xx reply is read as it is.
    				con.setConnectTimeout(3000);
    				con.setInstanceFollowRedirects(false);
    				con.connect();
    				InputStream inputStream = con.getInputStream();
    				InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "utf-8");
    				BufferedReader reader = new BufferedReader(inputStreamReader);
    				String tempLine = null;
    				StringBuffer resultBuffer = new StringBuffer();

    				// Lines are joined without separators, so only the start of the body matters
    				// for the test below.
    				while ((tempLine = reader.readLine()) != null) {
    					resultBuffer.append(tempLine);
    				}
    				inputStream.close();
    				con.disconnect();
    				Log.d("YIJIE_IPAY", "result = " + resultBuffer.toString());
    				// paySuccess runs on this worker thread, not the UI thread. Any other reply,
    				// or an exception, only logs and triggers no callback.
    				if (resultBuffer.toString().startsWith("SUCCESS")) {
    					gameActivity.paySuccess();
    				}
    			} catch (MalformedURLException e) {
    				e.printStackTrace();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}.start();
    }
}
