/*
 * Hosts a toolbar page built around one WebView. The page comes from a bundled asset path passed
 * in the launching intent, from a restored history bundle, or from a default URL in string
 * resources. The inner chrome client enlarges storage quotas and runs geolocation prompts against
 * the runtime location permissions, parking the pending callback in fields that
 * onRequestPermissionsResult answers later. The inner view client sends special schemes such as
 * tel, mailto, geo and market to external activities and keeps lastUrl so an about:blank load can
 * replay the previous target. It also tracks currentUrl and loading for the refresh menu item and
 * the retry dialog, while the lifecycle methods pause and resume the WebView and cookie syncing
 * and keep isResumed, which gates that dialog.
 */
package com.mivorio.dev455392.app971171;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage867362 extends MivorioActivity {


	@Override	
	protected String getActivityTypeForAnalytics() {
		// Fixed analytics type label, deliberately kept out of string resources.
		return "Custom Page"; //  no translate
	}
	
	//Provide Packaged Activity Title
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage867362_activity_title);
	}
	
	/**
	 * Parent activity class names come from a string-array resource rather than code.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * Delegates to the shared helper, passing the literal "material" tag.
	 */
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}


	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	static private ActivityHelper activityHelper = new ActivityHelper();
	/**
	 * -1 marks the value as not yet read, so onCreate fetches it from AppInfo only once per
	 * instance.
	 */
	int adType = -1;
	
	
	
	private int savedIndex = -1;



	/**
	 * When true, handleUrl lets web URIs load in place and sends any other unmatched scheme to an
	 * external app after normalizing it. When false, sms and smsto links go through
	 * openUriWithAction and only about:blank and the asset webkit path get special handling.
	 */
	private boolean handleSchemes = true;
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load starts with the refresh indicator already expanded.
	 */
	private boolean loading = false;



	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
		

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
		
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	

	
	
	
	//WEB VIEW HANDLING
	
	
	private String currentUrl;
	  
	WebView webView;  
	MenuItem refreshItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class must run first because it sets the content view, so the webView1 lookup
		// below can succeed.
		super.onCreate(savedInstanceState);
		if (adType == -1) {
			adType = AppInfo.getAdType(this);
		}
        
        setToolbarTitle(R.string.Custompage867362_activity_title);
        
        
		// Creates the sync manager that onPause, onResume and onPageFinished later reach through
		// getInstance().
		CookieSyncManager.createInstance(this);
		
		
		
		webView = (WebView) findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new CustomChromeClient()); 
		
		if (geolocationEnabled) 
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new CustomWebViewClient());
				
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// Mixed-content mode and third-party cookie acceptance exist only from API 21, hence the
		// version guard.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
			
		// zoomEnabled switches built-in zoom, overview mode and wide viewport together; the
		// on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		

		// Downloads are handed off, not saved. First an ACTION_VIEW intent with the server's MIME
		// type is tried, then ExternalLinks.openUrl with the bare URL, and if neither finds an
		// activity a short toast is shown.
		webView.setDownloadListener(new DownloadListener() {
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

		        Intent i = new Intent(Intent.ACTION_VIEW); 
		        i.setDataAndType(Uri.parse(url), mimetype);
		        try {
		            startActivity(i);       
		        } catch (ActivityNotFoundException e) {
		            try {
		                ExternalLinks.openUrl(webView.getContext(), url);
		            } catch (ActivityNotFoundException e2) {
		                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		            }
		        }
		    }
		});  
		
		String url = "";
		
			Intent intent = getIntent();
			if (intent != null)
				url = intent.getStringExtra("com.mivorio.dev455392.app971171.NAVIGATION_PAGE");
		
		if ((url != null) && (!url.equals(""))) {
			url = "file:///android_asset/Custompage867362" + url;
			webView.loadUrl(url);
		} else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Custompage867362_webview_content));
		
		// The content banner is loaded here and again from onDelayedAdLoad.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout, AdPosition.AdPlacement.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		// Cached so startRefreshIcon and onPageFinished can expand or collapse it; it stays null
		// until the menu exists.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshIcon();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Reloading currentUrl rather than calling reload() matters after an error. There
		// showRetryDialog has replaced the page with about:blank, and reload() would only refresh
		// that blank page.
		case R.id.refresh:
			if (webView != null) {
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	

	/**
	 * The expanded action view serves as the loading indicator; the call is a no-op before the
	 * menu is created.
	 */
	protected final void startRefreshIcon() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	
	
	
	
	private boolean geolocationEnabled = false;
		
	private final class CustomChromeClient extends WebChromeClient {
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
		
		
		/**
		 * Denies at once when geolocation is off, and grants without retaining the permission when
		 * both location permissions are already held. Otherwise it stores the callback and asks,
		 * showing a rationale dialog first when the system says one is due.
		 */
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage867362.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage867362.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}
			
			// Kept in fields because the answer arrives later, either in the dialog listeners or
			// in onRequestPermissionsResult.
			geoCallback = callback;
			geoOrigin = origin;
			

			// Should we show an explanation?
	        if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage867362.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
	        		!ActivityCompat.shouldShowRequestPermissionRationale(Custompage867362.this, Manifest.permission.ACCESS_COARSE_LOCATION) ) {

	        	// No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(Custompage867362.this,
	                    locationPermissions, 1);

	        } else {

	        	// OK repeats the permission request, while Cancel or dismissing the dialog denies
	        	// the page's request straight away.
	        	final String message = getString(R.string.location_permission_request);
	        	DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case Dialog.BUTTON_POSITIVE:
			 		        	         ActivityCompat.requestPermissions(Custompage867362.this,
			 		 	                    locationPermissions, 1);
									break;
									
									case Dialog.BUTTON_NEGATIVE:
				 		        		 geoCallback.invoke(geoOrigin, false, false);
									break;
									}
								}
	 		        	
	 		        	 };
	 	        new android.support.v7.app.AlertDialog.Builder(Custompage867362.this)
	 	                .setMessage(message)
	 	                .setPositiveButton(android.R.string.ok, dialogListener)
	 		            .setNegativeButton(android.R.string.cancel, dialogListener)
	                	.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						})
						.create()
	 		             .show();
	        }
	        
	        
		}
	}
	
	
	
	
	
	
	
	/**
	 * Pending geolocation answer; both fields are cleared once onRequestPermissionsResult has
	 * invoked the callback.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Both fine and coarse location are always requested together with request code 1.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending callback is handled here; any other result goes to
		// the superclass.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// granted only if every requested permission was granted
		boolean granted = grantResults.length > 0;
		// An empty result array, as when the request is interrupted, leaves granted false.
		for (int i : grantResults) {
			if (i != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				break;
			}
		}

		geoCallback.invoke(geoOrigin, granted, false);
		// Clearing the pending state sends a later, unrelated code-1 result on to the superclass.
		geoCallback = null;
		geoOrigin = null;
	}
	
	
	private boolean zoomEnabled = true;
		
	private final class CustomWebViewClient extends WebViewClient {
		/**
		 * Last URL the client saw or launched; the about:blank branch of handleUrl replays it.
		 */
		String lastUrl = "";


		
		/**
		 * Launches an activity for the URI and reports whether it started. Any exception is
		 * caught, and an errorStringId of 0 suppresses the toast.
		 */
		private boolean startActivityForUri(String action, Uri uri, int errorStringId) {
			lastUrl = uri.toString();
			
			boolean launched = false;
			try {
				Intent intent = new Intent(action, uri);						
				startActivity(intent);
				launched = true;  
    		} catch (Exception e) {
    			if (errorStringId != 0)
    				Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
    		}
			return launched;
		}
		
		/**
		 * Like startActivityForUri, but the intent comes from ExternalLinks.buildIntent and the
		 * failure toast is fixed.
		 */
		private boolean openUriWithAction(Uri uri, String action) {
			lastUrl = uri.toString();
			
			boolean launched = false;
    		try {
    			Intent intent = ExternalLinks.buildIntent(uri, action);
				startActivity(intent);
				launched = true; 
    		} catch (Exception e) {
    			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    		}
			return launched;
		}
		
		private void showRetryDialog(final WebView view, final String url) {
			// Acts only when the failing URL is the main page in currentUrl, so failed
			// subresources are ignored. The page is swapped for about:blank, and the dialog
			// appears only while resumed and not finishing.
			if (currentUrl != null && currentUrl.equals(url)) {
			    view.loadUrl("about:blank");  
			    
			    if (isResumed && !isFinishing()) {
			    
			    
			    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage867362.this);
			    			    
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
			    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
	
			        public void onClick(DialogInterface dialog, int id) {
			        	// currentUrl still names the failed page, since onPageStarted never
			        	// records about:blank.
			        	if (currentUrl != null)
			        		view.loadUrl(currentUrl);
			        }
			    });
			    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			            dialog.dismiss();
			        }
			    });		    		    
				
				builder.create().show();
				
				
			    }
			}
		}
		
		/**
		 * Returns true when the WebView must not load the URI itself. The checks run in order:
		 * external links, then the fixed schemes, then the handleSchemes branch.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			
			boolean handled = false;

			String scheme = uri.getScheme();
			String uriString = uri.toString();
			
			// Marked handled even when opening fails, so the WebView never tries the link itself.
			if (UriUtils.shouldOpenExternally(uri)) {
				if (!ExternalLinks.openUri(Custompage867362.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();				
				handled = true;

			} else if ("tel".equals(scheme)) {
				// Phone links always open the dialer, not a call, with a toast if no dialer
				// exists.
				Uri intentUri = IntentBuilder.buildUri(UriUtils.toPhoneUri(uri), 5432);
				startActivityForUri(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
				handled = true;

			} else if (!handleSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openUriWithAction(IntentBuilder.buildUri(uri, 5432), scheme);
				handled = true;

			} else if ("mailto".equals(scheme)) {
				Uri intentUri = IntentBuilder.buildUri(uri, 5418);
				startActivityForUri(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
				handled = true;

			} else if ("geo".equals(scheme)) {
				Uri intentUri = IntentBuilder.buildUri(uri, 5418);
				startActivityForUri(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
				handled = true;

			} else if ("market".equals(scheme)) {
				Uri intentUri = IntentBuilder.buildUri(uri, 5432);
				startActivityForUri(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
				handled = true;
				
			} else if ("vnd.youtube".equals(scheme)) {
				Uri intentUri = IntentBuilder.buildUri(uri, 5383);
				startActivityForUri(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
				handled = true;
	
    					
			} else if (handleSchemes) {
				String toUrl = null;
				Uri toUri = null;
			    try {
			    	// Web URIs load inside the WebView. Other schemes are normalized and opened
			    	// externally, and true is returned even when no app could take them.
			    	if (UriUtils.isWebUri(uri)) {
			        	lastUrl = uriString;
			    		return false;
			    	}
			    	
	    			Uri normalizedUri = IntentBuilder.normalize(uri);					
	    			toUri = normalizedUri;
	    			toUrl = normalizedUri.toString();
	    			
			    	try {
	    				ExternalLinks.openUrl(view.getContext(), toUrl);
			    	} catch (ActivityNotFoundException e) {
	    				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			    	}
	
	    			lastUrl = toUrl;
	    			return true;
			    } catch (Exception e) {
			    	if (UriUtils.isWebUri(uri))
			    		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
			    	else if (toUri != null) {
			    		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(toUri)), Toast.LENGTH_SHORT).show();
			    		lastUrl = toUrl;
			    		return true;
			    	} else
			    		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
			    	lastUrl = uriString;
			    	return true;
			    }
			} else {		
				// The bundled webkit asset path is always allowed to load.
				if ("file:///android_asset/webkit/".equals(uriString)) {
					return false;
				}
				
				// A blank load replays lastUrl. App-scheme targets go back through handleUrl, and
				// anything else is loaded straight into the view.
				if ("about:blank".equalsIgnoreCase(uriString)) {
					Uri lastUri = Uri.parse(lastUrl);
					boolean retry = false;					
					if (lastUri != null) {
						String lastUriScheme = lastUri.getScheme();
						// The same schemes handled above, plus "mivorio". Replaying goes back
						// through handleUrl so that an app link is not loaded into WebView.
						if ("mivorio".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) || "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme)) {
							retry = true;
						}
					}
					
					if (retry) {
						handleUrl(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
					
					handled = true;
				}					
			}

			// Unhandled URIs load normally, and lastUrl follows them.
			if (!handled)
				lastUrl = uriString;
			
			return handled;
		}
		
				
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {

	    	// Null or empty URLs are swallowed and never loaded.
	    	if ((url == null) || (url.equals(""))) {
				lastUrl = url;
				return true;
	    	}

	    	Uri uri = Uri.parse(url);	    	
	    	return handleUrl(view, uri);
	    }
	    
	    @Override
	    @TargetApi(Build.VERSION_CODES.N)
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	    	// Newer overload with the same routing, using the request's URL.
	    	return handleUrl(view, request.getUrl());
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	loading = false;
	    	if (refreshItem != null)
	    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    	        
	    	// Flushes cookies after each page so they survive the process.
	    	CookieSyncManager.getInstance().sync();
	    	
	    	// Once the blank page from showRetryDialog has loaded, the back history is cleared, so
	    	// onKeyDown's canGoBack is false afterwards.
	    	if (url.equals("about:blank")) {
	    		view.clearHistory();
	    	}
	    }
	    
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	// about:blank is skipped so that refresh and retry still target the real page.
	    	if (!url.equals("about:blank"))
	    		currentUrl = url;
  
	    	loading = true;
	    	startRefreshIcon();
	    }
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	// Both error overloads pass the failing URL to showRetryDialog, which filters by
	    	// currentUrl.
	    	showRetryDialog(view, failingUrl);
	    }
	    
	    @Override
	    @SuppressLint("InlinedApi")
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
	    	error.getErrorCode();
	    	showRetryDialog(view, request.getUrl().toString());
	    }
	    
	    @SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView  view, String url) {
	    	return super.shouldInterceptRequest(view, url);
	    } 
	    
	    @Override
	    public void onLoadResource(WebView view, String url) {
	    }
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout, AdPosition.AdPlacement.CONTENT);
	}

	
	/**
	 * Set in onResume, cleared in onPause; showRetryDialog shows nothing while it is false.
	 */
	private boolean isResumed;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// WebView onPause and onResume are called by name through reflection, with cookie syncing
		// stopped and started alongside.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		
		isResumed = false;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();

		callWebViewMethod("onResume");
    	CookieSyncManager.getInstance().startSync();

		isResumed = true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	/**
	 * Looks up a public no-argument WebView method by name and invokes it. Lookup, access and
	 * invocation failures are all ignored, and nothing happens before the WebView exists.
	 */
	private void callWebViewMethod(String name){
	    if (webView != null){

	        try {
	            WebView.class.getMethod(name).invoke(webView);

	        }

	        catch(NoSuchMethodException nsme){

	        }

	        catch(IllegalAccessException mae){

	        }

	        catch(InvocationTargetException ite){

	        }

	    }
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through WebView history first, and leaves the activity only when there is
	    // none.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// WebView history goes into the bundle too. onCreate restores it when no navigation extra
		// is given.
		webView.saveState(bundle);
	}
}
