/*
 * Shows the company's drivers portal inside a WebView tab and keeps the header in step with
 * whichever portal section is open. composePortalUrl turns the company settings template, session
 * id, language and theme into a start URL. applyPortalInfo copies that URL's parts into fields
 * that the WebViewClient then uses to rewrite in-portal links so they keep embedded, lang, theme
 * and sid or token parameters. Each history update passes through pageShown, which stores the page
 * path in the static CURRENT_PATH and refreshes the header via currentSection. Other code can set
 * SUBPATH before the tab resumes, and onResume consumes it once; WebView history and the theme are
 * saved with instance state so a recreated tab can restore its pages or reload them in a new
 * theme.
 */
package rf.taxisoft.driver.android_base.views;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.Settings;

public class DriversPortalView extends INavigationItem {
	
	/**
	 * Only results carrying this request code reach the single-file branch of onActivityResult.
	 */
	private static final int RequestCode = 123;
	
	/**
	 * Bundle key for the theme the page was built with; restorePortal compares it with the current
	 * app theme to decide whether to reload.
	 */
	private static final String STATE_THEME = "portal_theme";
	
	/** Подразделы портала. */
	public static final Section[] SECTIONS = new Section[] {
		new Section(R.drawable.ic_ui_car,     R.string.menu_portal_vehicles,        "PortalPathVehicles",       "/vehicles"),
		new Section(R.drawable.ic_ui_history, R.string.menu_portal_orders_history,  "PortalPathOrdersHistory",  "/orders/history"),
		new Section(R.drawable.ic_ui_chart,   R.string.menu_portal_reports,         "PortalPathReports",        "/reports"),
		new Section(R.drawable.ic_ui_money,   R.string.menu_portal_finance,         "PortalPathFinance",        "/finance"),
		new Section(R.drawable.ic_ui_doc,     R.string.menu_portal_documents,       "PortalPathDocuments",      "/documents") };
	
	/** Текущий путь страницы портала (без query), для определения активного подраздела. */
	private static volatile String CURRENT_PATH;
	
	/** Путь, который нужно открыть в портале при следующем возобновлении вкладки. */
	public static volatile String SUBPATH;
	
	@Override
	public String getTitle() {
		// getString needs an attached fragment, so a detached tab reports no title.
		if (!isAdded()) return null;
		
		return getString(R.string.menu_portal);
	}
	
	/** Заголовок шапки: активный подраздел портала либо общий заголовок вкладки. */
	@Override
	public CharSequence headerTitle() {
		Section s = null;
		
		if (isAdded()) {
			// Looks the app up directly when onCreateView has not yet stored it in _app.
			TaxiSoftApp a = _app != null ? _app : TaxiSoftApp.getApp(this);
			s = currentSection(a);
		}
		
		return s != null ? getString(s.title) : getTitle();
	}
	
	/** Подраздел, соответствующий текущей странице портала (или null). */
	public static Section currentSection(TaxiSoftApp a) {
		// The shared volatile field is read once, so the whole loop compares against one value
		// even if a page update changes it meanwhile.
		String cur = CURRENT_PATH;
		
		if (a == null || TextUtils.isEmpty(cur))
			return null;
		
		for (Section s : SECTIONS) {
			String p = s.path(a);
			
			// Each section path is normalised like pagePath output: "/orders/history/?tab=1" loses
			// its query, giving "/orders/history/", then its trailing slash, giving
			// "/orders/history".
			int q = p.indexOf('?');
			if (q >= 0) p = p.substring(0, q);
			
			while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
			
			// Sections are tried in array order and the first match wins; "/orders/history/42"
			// matches "/orders/history" through the prefix plus slash, while "/vehicles2" does not
			// match "/vehicles".
			if (cur.equals(p) || cur.startsWith(p + "/"))
				return s;
		}
		
		return null;
	}
	
	/** Path страницы из URL (без query, кроме случая /auth/token — там path берётся из redirect). */
	static String pagePath(String url) {
		// Returns null for empty input and, through the catch below, for any parse failure.
		if (TextUtils.isEmpty(url)) return null;
		
		try {
			Uri u = Uri.parse(url);
			String path = u.getPath();
			
			// Example: a token-login URL whose redirect is "/reports/" yields "/reports" once the
			// redirect's path is trimmed below.
			if ("/auth/token".equals(path)) {
				// для /auth/token настоящий путь лежит в redirect
				String r = u.getQueryParameter("redirect");
				if (!TextUtils.isEmpty(r))
					path = Uri.parse(r).getPath();
			}
			
			// A missing path becomes "/", which the loop keeps; "/reports//" is trimmed to
			// "/reports".
			if (TextUtils.isEmpty(path)) path = "/";
			while (path.length() > 1 && path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			
			return path;
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Only a changed path updates CURRENT_PATH and redraws the header, so repeated history updates
	 * for the same path leave the header alone.
	 */
	private void pageShown(String url) {
		String p = pagePath(url);
		
		if (p != null && !p.equals(CURRENT_PATH)) {
			CURRENT_PATH = p;
			refreshHeader();
		}
	}
	
	private TaxiSoftApp _app;
	/**
	 * Scheme plus authority of the portal, used by isPortalUrl, isPortalOrigin and
	 * doUpdateVisitedHistory to tell portal pages apart; null until applyPortalInfo runs.
	 */
	private String _portalOrigin;
	/**
	 * Added to portal links that carry neither sid nor token; the sid is preferred over
	 * _portalToken.
	 */
	private String _portalSid;
	private String _portalToken;
	private String _portalBasePath;
	/**
	 * Sent as the lang parameter; handleUrl uses "en" while it is still null.
	 */
	private String _lang;
	private String _theme;
	private ValueCallback<Uri[]> multiFileCallback;
	private ValueCallback<Uri> singleFileCallback;
	/**
	 * Used as the picked file when the chooser reports RESULT_OK without returning an intent.
	 */
	private String cameraCaptureUri;
	private WebView _webView;
	
	/**
	 * Handler passed to MainActivity.showIntent for every chooser launched here. It answers the
	 * single-file callback with the picked URI, then the multi-file one with the intent's data
	 * string, or cameraCaptureUri when no intent came back; a cancelled pick passes null. Both
	 * callbacks are cleared after use so the next chooser starts clean.
	 */
	private MainActivity.IOnActivityResult _result = new MainActivity.IOnActivityResult() {
		@Override
		public void onResult(int resultCode, Intent data) {
			if (singleFileCallback != null) {
				Uri single = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
				singleFileCallback.onReceiveValue(single);
				singleFileCallback = null;
			}
			
			if (multiFileCallback == null) return;
			
			Uri[] results = null;
			
			if (resultCode == Activity.RESULT_OK) {
				if (data == null) {
					if (cameraCaptureUri != null)
						results = new Uri[] { Uri.parse(cameraCaptureUri) };
				} else {
					String dataString = data.getDataString();
					if (dataString != null)
						results = new Uri[] { Uri.parse(dataString) };
				}
			}
			
			// Called even with null so the page's file input is released after a cancelled or
			// empty pick.
			multiFileCallback.onReceiveValue(results);
			multiFileCallback = null;
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		
		// Stored first because init, composePortalUrl and applyPortalInfo all read _app.
		_app = TaxiSoftApp.getApp(this);
		
		View rootView = inflater.inflate(R.layout.drivers_portal_view, null);
		
		// A null bundle means a fresh tab, and init builds and loads the start URL; otherwise the
		// page comes from restorePortal.
		boolean first = savedInstanceState == null;
		
		init(rootView, first);
		
		if (!first) {
			restorePortal(savedInstanceState);
		}
		
		return rootView;
	}
	
	public static String appTheme() {
		// Ui.DARK decides the value of the theme parameter; only "light" or "dark" come from here.
		return Ui.DARK ? "dark" : "light";
	}
	
	private void restorePortal(Bundle savedInstanceState) {
		// History is restored first; the portal fields are not saved in the bundle, so they are
		// rebuilt from settings right after, with _lang still null and therefore taken from the
		// device locale.
		WebBackForwardList hist = _webView.restoreState(savedInstanceState);
		
		PortalUrlInfo config = composePortalUrl(_app, null, _lang, appTheme());
		
		if (config != null) applyPortalInfo(config);
		
		if (hist != null && hist.getCurrentItem() != null)
			pageShown(hist.getCurrentItem().getUrl());
		
		// Nothing restored means a live load of the start URL, when settings allow one.
		if (hist == null || hist.getSize() == 0) {
			if (config != null) {
				// нет данных - живой портал
				_webView.loadUrl(config.url);
			}
			
			return;
		}
		
		// When the saved theme matches the current one, the restored page is kept as is.
		if (appTheme().equals(savedInstanceState.getString(STATE_THEME)))
			return;
		
		// тема сменилась - перезагрузить текущую страницу с новой темой
		
		String url = withTheme(hist.getCurrentItem() != null ? hist.getCurrentItem().getUrl() : null, appTheme());
		
		// If the current URL cannot be rethemed, for example because it is not http, the start URL
		// is loaded instead.
		if (!TextUtils.isEmpty(url)) {
			_webView.loadUrl(url);
		} else if (config != null) {
			_webView.loadUrl(config.url);
		}
	}
	
	// заменить тему в ранее открытом URL портала (история)
	static String withTheme(String url, String theme) {
		// Only URLs beginning with "http" are rewritten; anything else yields null so the caller
		// falls back to the start URL.
		if (TextUtils.isEmpty(url) || !url.startsWith("http")) return null;
		
		// Example: "...?lang=ru&theme=light" with "dark" becomes "...&theme=dark"; the second
		// pattern rewrites the encoded form inside a redirect parameter, so "theme%3Dsystem"
		// becomes "theme%3Ddark".
		String r = url.replaceAll("([?&])theme=(light|dark|system)", "$1theme=" + theme)
					 .replaceAll("theme%3D(light|dark|system)", "theme%3D" + theme);
		
		// With no plain theme parameter one is appended, using "&" when the URL already has "?"
		// and "?" otherwise.
		if (!r.contains("theme="))
			r += (r.contains("?") ? "&" : "?") + "theme=" + theme;
		
		return r;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// SUBPATH is copied and cleared before opening, so each request is served only once.
		if (SUBPATH != null) {
			String p = SUBPATH;
			SUBPATH = null;
			
			openSubpath(p);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Same single-file handling as _result, for results delivered to the fragment directly.
		if (requestCode == RequestCode && singleFileCallback != null) {
			
			Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
			
			singleFileCallback.onReceiveValue(result);
			
			singleFileCallback = null;
		}
	}
	
	public static void configureWebViewSettings(WebView webView) {
		WebSettings ws = webView.getSettings();
		
		// The WebView may load file content, but pages from file URLs get access neither to other
		// files nor to other origins.
		ws.setAllowFileAccess(true);
		ws.setAllowFileAccessFromFileURLs(false);
		ws.setAllowUniversalAccessFromFileURLs(false);
		ws.setDisplayZoomControls(false);
		ws.setMediaPlaybackRequiresUserGesture(false);
		ws.setDomStorageEnabled(true);
		ws.setJavaScriptEnabled(true);
		ws.setPluginState(WebSettings.PluginState.ON);
	}
	
	public static String buildPortalBaseUrl(TaxiSoftApp app) {
		// With no language or theme given, composePortalUrl falls back to the device locale and
		// the app theme.
		PortalUrlInfo config = composePortalUrl(app, null, null, null);
		
		return config != null ? config.url : null;
	}
	
	private void init(View rootView, boolean restore) {
		_webView = rootView.findViewById(R.id.lk_view_webview);
		
		configureWebViewSettings(_webView);
		
		// restore is true for a fresh tab; a recreated tab is loaded through restorePortal
		// instead.
		if (restore) {
			if (TextUtils.isEmpty(_lang)) {
				Locale loc = Locale.getDefault();
				
				// An empty locale language falls back to "en".
				_lang = loc != null && !TextUtils.isEmpty(loc.getLanguage()) ? loc.getLanguage() : "en";
			}
			
			_theme = appTheme();
			
			PortalUrlInfo config = composePortalUrl(_app, null, _lang, _theme);
			
			if (config != null) {
				applyPortalInfo(config);
				
				// обновить текущий путь до начала загрузки
				if (SUBPATH == null) pageShown(config.url);
				
				_webView.loadUrl(config.url);
			}
		}
		
		_webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Both overloads route to handleUrl: this one with a URL string, the other with a
				// WebResourceRequest.
				return handleUrl(view, url);
			}
			
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				// A non-null stub from PortalCallGuard.intercept is served in place of the network
				// response.
				WebResourceResponse stub = PortalCallGuard.intercept(request);
				if (stub != null) return stub;
				return super.shouldInterceptRequest(view, request);
			}
			
			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				super.doUpdateVisitedHistory(view, url, isReload);
				
				// учитываем только портал вкладки
				if (_portalOrigin == null || (url != null && url.startsWith(_portalOrigin)))
					pageShown(url);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return handleUrl(view, request.getUrl().toString());
			}
			
			private boolean handleUrl(WebView view, String url) {
				// Non-portal links return false, so the WebView loads them unchanged.
				if (!isPortalUrl(url))
					return false;
				
				Uri uri = Uri.parse(url);
				
				String query = uri.getEncodedQuery();
				
				// Presence is tested by substring on the encoded query, not by parsing individual
				// parameters.
				boolean hasSid = query != null && query.contains("sid=");
				boolean hasToken = query != null && query.contains("token=");
				boolean hasEmbedded = query != null && query.contains("embedded=1");
				boolean hasLang = query != null && query.contains("lang=");
				boolean hasTheme = query != null && query.contains("theme=");
				
				// Example: with _lang "ru", dark theme and sid "abc", a link with query "x=1" is
				// reloaded with "x=1&embedded=1&lang=ru&theme=dark&sid=abc"; a link that already
				// has every marker passes through unchanged.
				if ((!hasSid && !hasToken) || !hasEmbedded || !hasLang || !hasTheme) {
					StringBuilder nq = new StringBuilder();
					
					if (query != null && query.length() > 0) {
						nq.append(query).append("&");
					}
					
					if (!hasEmbedded) nq.append("embedded=1&");
					
					if (!hasLang)
						nq.append("lang=").append(_lang != null ? _lang : "en").append("&");
					if (!hasTheme)
						nq.append("theme=").append(appTheme()).append("&");
					
					if (!hasSid && !hasToken) {
						if (!TextUtils.isEmpty(_portalSid)) {
							nq.append("sid=").append(_portalSid);
						} else if (!TextUtils.isEmpty(_portalToken)) {
							nq.append("token=").append(_portalToken);
						}
					}
					
					// Removes the "&" left after the last added parameter when no sid or token was
					// appended.
					if (nq.length() > 0 && nq.charAt(nq.length() - 1) == '&')
						nq.setLength(nq.length() - 1);
					
					// Scheme, authority and path are kept; returning true cancels the original
					// navigation in favour of the rewritten URL.
					view.loadUrl(uri.getScheme() + "://" + uri.getEncodedAuthority() + uri.getEncodedPath() + "?" + nq.toString());
					
					return true;
				}
				
				return false;
			}
			
		});
		
		_webView.setWebChromeClient(new WebChromeClient() {
			
			// These overloads carry no @Override because they are not in the public
			// WebChromeClient API; older WebView versions call them for file inputs by signature.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				singleFileCallback = uploadMsg;
				
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				
				((MainActivity) getActivity()).showIntent(Intent.createChooser(i, "File Chooser"), _result);
			}
			
			// acceptType is ignored and the chooser offers every type.
			public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
				singleFileCallback = uploadMsg;
				
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				
				((MainActivity) getActivity()).showIntent(Intent.createChooser(i, "File Chooser"), _result);
			}
			
			// acceptType and capture are ignored; only images are offered, as in the first
			// overload.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				singleFileCallback = uploadMsg;
				
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				
				((MainActivity) getActivity()).showIntent(Intent.createChooser(i, "File Chooser"), _result);
			}
			
			// The final false means the answer is not retained, so the page's next location
			// request is asked again.
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// геолокация разрешена только если разрешение выдано системно и источник — портал
				callback.invoke(origin, isPortalOrigin(origin) && hasLocationPermission(), false);
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				// A still pending callback is answered with null before being replaced.
				if (multiFileCallback != null) {
					multiFileCallback.onReceiveValue(null);
					multiFileCallback = null;
				}
				
			    multiFileCallback = valueCallback;
			    
				// createIntent builds the pick intent from the page's accept types and options.
				Intent intent = fileChooserParams.createIntent();
				
				try {
					((MainActivity) getActivity()).showIntent(Intent.createChooser(intent, "File Chooser"), _result);
					return true;
				} catch (ActivityNotFoundException e) {
					// With no activity to handle the intent the callback is dropped and false is
					// returned.
					multiFileCallback = null;
				}
				
				return false;
			}
			
		});
		
	}
	
	private boolean isPortalUrl(String url) {
		// The URL must be the origin followed directly by nothing, '/', '?' or '#'; a URL that
		// only continues the host name, such as the origin plus "c/x", is rejected by the
		// character check below.
		if (url == null || _portalOrigin == null || !url.startsWith(_portalOrigin)) return false;
		if (url.length() == _portalOrigin.length()) return true;
		char c = url.charAt(_portalOrigin.length());
		return c == '/' || c == '?' || c == '#';
	}
	
	private boolean isPortalOrigin(String origin) {
		if (TextUtils.isEmpty(origin) || TextUtils.isEmpty(_portalOrigin)) return false;
		
		// Only hosts are compared, case-insensitively; scheme and port are ignored.
		String host = Uri.parse(origin).getHost();
		String pHost = Uri.parse(_portalOrigin).getHost();
		
		return host != null && host.equalsIgnoreCase(pHost);
	}
	
	private boolean hasLocationPermission() {
		Context ctx = getContext();
		
		if (ctx == null) return false;
		
		// Below API 23 permissions are granted at install time, so no runtime check is made.
		if (Build.VERSION.SDK_INT < 23) return true;
		
		return ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
			|| ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Opens a section at once, unlike SUBPATH, which waits for the next resume.
	 */
	public void navigateToSubpath(String path) {
		openSubpath(path);
	}
	
	private void openSubpath(String path) {
		// An empty path opens the portal start page.
		PortalUrlInfo config = composePortalUrl(_app, TextUtils.isEmpty(path) ? null : path, _lang, appTheme());
		
		if (config == null) return;
		
		applyPortalInfo(config);
		
		// обновить текущий путь до начала загрузки
		pageShown(config.url);
		
		_webView.loadUrl(config.url);
	}
	
	private void applyPortalInfo(PortalUrlInfo config) {
		_portalOrigin = config.origin;
		// An empty sid falls back to the app's current session id; a non-null config implies _app
		// was non-null when it was built.
		_portalSid = !TextUtils.isEmpty(config.sid) ? config.sid : _app.getCurrentSID();
		_portalToken = config.token;
		_portalBasePath = config.basePath;
		_lang = config.lang;
		_theme = config.theme;
	}
	
	/**
	 * Returns null when there is no app, no company settings, no portal template, a {sid}
	 * placeholder without a session, no scheme or authority, or on any exception.
	 */
	private static PortalUrlInfo composePortalUrl(TaxiSoftApp app, String pathOverride, String lang, String theme) {
		if (app == null) return null;
		
		try {
			if (!app.getCompanySettings().hasValue()) return null;
			
			Settings settings = app.getCompanySettings().getValue();
			
			if (settings == null || !settings.hasDriversPortalUrl()) return null;
			
			String template = settings.getDriversPortalUrl();
			if (TextUtils.isEmpty(template)) return null;
			
			String sid = app.getCurrentSID();
			
			if (template.contains("{sid}")) {
				if (TextUtils.isEmpty(sid)) return null;
				template = template.replace("{sid}", sid);
			}
			
			Uri uri = Uri.parse(template);
			
			String scheme = uri.getScheme();
			String enc = uri.getEncodedAuthority();
			
			if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(enc)) return null;
			
			String origin = scheme + "://" + enc;
			
			String basePath = uri.getEncodedPath();
			if (TextUtils.isEmpty(basePath))
				basePath = "/";
			
			if (!basePath.startsWith("/"))
				basePath = "/" + basePath;
			
			// A template path ending in /auth/token means token login, which lands on "/" unless a
			// path override is given.
			boolean tokenLogin = basePath.endsWith("/auth/token");
			
			String path = TextUtils.isEmpty(pathOverride)
				? (tokenLogin ? "/" : basePath)
				: pathOverride;
			
			String languageCode;
			if (TextUtils.isEmpty(lang)) {
				Locale loc = Locale.getDefault();
				
				languageCode = loc != null && !TextUtils.isEmpty(loc.getLanguage()) ? loc.getLanguage() : "en";
			} else {
				languageCode = lang;
			}
			
			if (TextUtils.isEmpty(languageCode)) {
				languageCode = "en";
			}
			
			String theme_ = TextUtils.isEmpty(theme) ? appTheme() : theme;
			
			// A sid in the template query takes precedence over the current session id; the token
			// is used only when no sid exists. Other template query parameters are not carried
			// over.
			String sidParam = uri.getQueryParameter("sid");
			String tokenParam = uri.getQueryParameter("token");
			
			if (TextUtils.isEmpty(sidParam))
				sidParam = sid;
			
			StringBuilder query = new StringBuilder();
			
			query.append("embedded=1");
			query.append("&lang=").append(languageCode);
			query.append("&theme=").append(theme_);
			
			if (!TextUtils.isEmpty(sidParam)) {
				query.append("&sid=").append(sidParam);
			} else {
				if (!TextUtils.isEmpty(tokenParam)) {
					query.append("&token=").append(tokenParam);
				}
				
				// From here a null sidParam marks that no sid was found, so the result carries the
				// token instead.
				sidParam = null;
			}
			
			boolean hasQuery = true;
			
			if (TextUtils.isEmpty(path))
				path = basePath;
			
			if (!path.startsWith("/"))
				path = "/" + path;
			// A path that already has a query gets the portal parameters joined with "&".
			if (path.contains("?"))
				hasQuery = false;
			String url;
			// Example: base path "/auth/token", sid "S", lang "ru", theme "light" gives origin +
			// "/auth/token?token=S&embedded=1&lang=ru&theme=light&redirect=" + the encoded
			// "/?embedded=1&lang=ru&theme=light".
			if (tokenLogin && !TextUtils.isEmpty(sidParam)) {
				// вход по токену: sid передаётся как token, целевая страница — в redirect
				String params = "embedded=1&lang=" + languageCode + "&theme=" + theme_;
				String target = path + (hasQuery ? "?" : "&") + params;
				url = origin + "/auth/token?token=" + Uri.encode(sidParam) + "&" + params + "&redirect=" + Uri.encode(target);
			} else {
				// Example: base path "/cab" with the same values gives origin +
				// "/cab?embedded=1&lang=ru&theme=light&sid=S".
				url = origin + path + (hasQuery ? "?" : "&") + query.toString();
			}
			
			// A token is stored only when no sid is present, so at most one of sid and token is
			// set.
			return new PortalUrlInfo(url, origin, sidParam, TextUtils.isEmpty(sidParam) ? tokenParam : null, basePath, languageCode, theme_);
			
		} catch(Exception e) {}
		
		return null;
	}
	
	/**
	 * Result of composePortalUrl, copied into the fragment's fields by applyPortalInfo.
	 */
	private static class PortalUrlInfo {
		final String url;
		final String origin;
		final String sid;
		final String token;
		final String basePath;
		final String lang;
		final String theme;
		
		PortalUrlInfo(String url, String origin, String sid, String token, String basePath, String lang, String theme) {
			
			this.url = url;
			this.origin = origin;
			this.sid = sid;
			this.token = token;
			this.basePath = basePath;
			this.lang = lang;
			this.theme = theme;
			
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The theme is written only after init or applyPortalInfo has set it.
		if (_webView != null) _webView.saveState(savedInstanceState);
		
		if (_theme != null)
			savedInstanceState.putString(STATE_THEME, _theme);
	}
	
	@Override
	public boolean handleBack() {
		int steps = backSteps();
		
		// A step count of zero means there is no earlier distinct page, so the back press is left
		// to the caller.
		if (steps >= 0 || !_webView.canGoBackOrForward(steps))
			return false;
		
		_webView.goBackOrForward(steps);
		
		return true;
	}
	
	private int backSteps() {
		WebBackForwardList bfl = _webView.copyBackForwardList();
		int current = bfl.getCurrentIndex();
		
		// Example: history "/x", "/auth/token", "/y", "/y?z" with the last current gives
		// currentPath "/y"; index 2 has the same path, index 1 is token login, so index 0 gives
		// -3.
		if (current <= 0) return 0;
		
		WebHistoryItem item = bfl.getCurrentItem();
		String currentPath = item != null ? pagePath(item.getUrl()) : null;
		
		// ищем ближайшую предыдущую страницу с другим путём (пропуская /auth/token)
		for (int i = current - 1; i >= 0; --i) {
			WebHistoryItem h = bfl.getItemAtIndex(i);
			String url = h != null ? h.getUrl() : null;
			
			if (TextUtils.isEmpty(url) || "/auth/token".equals(Uri.parse(url).getPath()))
				continue;
			
			String p = pagePath(url);
			
			if (p != null && p.equals(currentPath))
				continue;
			
			return i - current;
		}
		
		return 0;
	}
	
	@Override
	public int getViewMode() {
		return -1;
	}
	
	/** Описание подраздела портала. */
	public static final class Section {
		public final int icon;
		public final int title;
		final String key;
		final String def;
		
		Section(int icon, int title, String key, String def) {
			this.icon = icon;
			this.title = title;
			this.key = key;
			this.def = def;
		}
		
		/** Путь с учётом переопределений из настроек. */
		public String path(TaxiSoftApp app) {
			// The key and default path go to MainView.getPortalPath; currentSection strips any
			// query and trailing slashes from the result.
			return MainView.getPortalPath(app, key, def);
		}
	}
	
}
