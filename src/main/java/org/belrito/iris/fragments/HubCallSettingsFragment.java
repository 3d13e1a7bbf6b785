/*
 * Shows the web call settings page inside a WebView. It checks the network, gets a login token,
 * builds a JSON body from the user, device, services, branding and configured parameters, and
 * POSTs it with OkHttp on a background looper. The returned HTML is then loaded into the WebView
 * with the request URL as its base. The WebView callbacks and the POST share `authRetryCount`. An
 * authentication failure on the page's current URL restarts the whole flow once, and after that
 * shows an inline HTML error page. Reachability failures go straight to the error page.
 */
package org.belrito.iris.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;

import com.belrito.android.logging.AppLogger;
import com.belrito.android.umslibrary.model.CallSettingParameter;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.ServiceSettings;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.redcentric.connect_mobile.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.managers.NetworkMonitor;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the call settings WebView. `initViews` must run from `onViewCreated` so that `webView` and
 * `progressBar` exist before `loadCallSettingsUrl` and any callback use them.
 */
public class HubCallSettingsFragment extends BaseFragment2 {

    public static final String TAG = "HubCallSettingsFragment";

    //Views
    private WebView webView;
    private ProgressBar progressBar;
    private View rootView;
    /**
     * The URL of the page last reported by `onPageStarted`. The error handlers compare against it
     * so that failures of sub-resources such as images or scripts go to the default handling
     * instead of replacing the whole page.
     */
    private String currentUrl;
    /**
     * Counts authentication retries. It is read and incremented both on the background looper
     * inside `performAuthRequest` and in WebView callbacks on the main thread, hence the atomic
     * type. Nothing shown resets it, so each fragment instance retries at most once across every
     * path.
     */
    private AtomicInteger authRetryCount = new AtomicInteger();

    //Global
    private String requestBody;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set analytics screen name
        Analytics.getInstance().trackScreen("Web Call Settings");
        // The options menu is enabled only on phone layouts, where `R.bool.isTablet` is false.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent, the layout root's own layout_ parameters are not applied, and the
        // view is returned without being attached.
        rootView = inflater.inflate(R.layout.fragment_uc_one_hub, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        // `initViews` has already started the page load, so the three empty hooks below run after
        // the request may be in flight.
        initState();
        initObservers();
        initDefaults();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Hides the soft keyboard as the fragment goes away, using `rootView`'s window token.
        hideKeyboard();
    }

    /**
     * Setup all UI elements for display
     */
    public void initViews(View view) {
        // Sets the title, binds the two views, configures the WebView, then starts the load. The
        // clients must be installed before the first load so that its start, finish and error
        // events reach the handlers below.
        setupToolbar();
        setToolbarTitle(getString(R.string.call_settings), null, null, null, null);
        progressBar = view.findViewById(R.id.progressBar);
        webView = view.findViewById(R.id.webview);

        configureWebView();

        loadCallSettingsUrl();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Denies file and content URL access while enabling JavaScript and DOM storage, which the
        // loaded page needs.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDomStorageEnabled(true);
        // The same user agent string is sent on the OkHttp POST, so the server sees one agent for
        // both the request and the page's own loads.
        webView.getSettings().setUserAgentString(AppUtils.getUserAgent());

        // Hardware layers from KitKat onward, and software rendering below that.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                AppLogger.d(TAG, "Webview->Console sourceId:" + cmsg.sourceId() + "\nmsg:" + (cmsg.message()) + "\n line:" + cmsg.lineNumber());
                // Returning true marks the console message as handled, so WebView does not also
                // log it itself.
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Child windows get a temporary WebView of their own
                // Built from the application context, so it holds no reference to the activity.
                WebView tmpChild = new WebView(AppUtils.getAppContext());

                // Hand the temporary WebView back to the caller of the new window
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                // The child WebView is never added to a view hierarchy here, so content opened in
                // a new window is loaded but not placed on screen.
                transport.setWebView(tmpChild);
                resultMsg.sendToTarget();
                // True tells WebView that a window was supplied through the transport.
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                AppLogger.d(TAG, "onPageFinished, URL : " + url);
                // Hides the spinner once any load finishes, including the inline error page.
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon){
                AppLogger.d(TAG, "onPageStarted : " + url);
                // Records the URL that later error callbacks are matched against.
                currentUrl = url;
                setProgressVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                AppLogger.d(TAG, "onReceivedSslError");
                // The default handling cancels the load on an SSL error.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                AppLogger.d(TAG, "onReceivedHttpAuthRequest");
                String url = view.getUrl();
                // The first challenge on the current page re-runs the full token and POST flow. A
                // second challenge, or one for another URL, shows the authentication error page
                // instead.
                if (authRetryCount.get() == 0 && (url != null && url.equalsIgnoreCase(currentUrl))) {
                    authRetryCount.incrementAndGet();
                    loadCallSettingsUrl();
                }
                else {
                    String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed), AppUtils.getAppContext().getString(R.string.call_settings));
                    showErrorPage(errorMessage);
                }
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, @Nullable String account, String args) {
                AppLogger.d(TAG, "onReceivedLoginRequest");
                super.onReceivedLoginRequest(view, realm, account, args);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                AppLogger.d(TAG, "onReceivedError");
                AppLogger.d(TAG, "Error Code: " + errorCode + " Description: " + description);
                // Only errors for the current page are turned into error pages. An authentication
                // error gets one retry, and host lookup, connect or timeout errors show the
                // not-reachable text. Other codes for that page change nothing, while errors for
                // other URLs go to the default handler.
                if (failingUrl != null && failingUrl.equalsIgnoreCase(currentUrl)) {
                    if (errorCode == ERROR_AUTHENTICATION || errorCode == ERROR_PROXY_AUTHENTICATION) {
                        if (authRetryCount.get() == 0) {
                            authRetryCount.incrementAndGet();
                            loadCallSettingsUrl();
                        }
                        else {
                            String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed), AppUtils.getAppContext().getString(R.string.call_settings));
                            showErrorPage(errorMessage);
                        }
                    }
                    else if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                        String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error), AppUtils.getAppContext().getString(R.string.call_settings));
                        showErrorPage(errorMessage);
                    }
                }
                else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            // HTTP status handling for API 21 and up. A null response gives code 0, which matches
            // neither branch, so the page is left as is.
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                AppLogger.d(TAG, "onReceivedHttpError");
                if (errorResponse != null) {
                    AppLogger.d(TAG, "Error Code: " + errorResponse.getStatusCode() + " Description: " + errorResponse.getReasonPhrase());
                }

                Uri url = request.getUrl();
                String urlStr = url != null ? url.toString() : view.getUrl();
                int errorCode = errorResponse != null ? errorResponse.getStatusCode() : 0;
                // For example, a 401 or 403 on the current page retries once, while a 503 or 404
                // shows the not-reachable page. Because `&&` binds tighter than `||`, the second
                // test reads as 500 to 599 or 404. A 400 matches nothing and is left alone.
                if (urlStr != null && urlStr.equalsIgnoreCase(currentUrl)) {
                    if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED || errorCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        if (authRetryCount.get() == 0) {
                            authRetryCount.incrementAndGet();
                            loadCallSettingsUrl();
                        }
                        else {
                            String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed), AppUtils.getAppContext().getString(R.string.call_settings));
                            showErrorPage(errorMessage);
                        }
                    }
                    else if (errorCode >= HttpURLConnection.HTTP_INTERNAL_ERROR && errorCode <= 599 || errorCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error), AppUtils.getAppContext().getString(R.string.call_settings));
                        showErrorPage(errorMessage);
                    }
                }
                else {
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                AppLogger.d(TAG, "onReceivedError M");
                if (error != null) {
                    AppLogger.d(TAG, "Error Code: " + error.getErrorCode() + " Description: " + error.getDescription());
                }
                String url = request.getUrl().toString();
                int errorCode = error != null ? error.getErrorCode() : 0;
                if (url != null && url.equalsIgnoreCase(currentUrl)) {
                    if (errorCode == ERROR_AUTHENTICATION || errorCode == ERROR_PROXY_AUTHENTICATION) {
                        if (authRetryCount.get() == 0) {
                            authRetryCount.incrementAndGet();
                            loadCallSettingsUrl();
                        }
                        else {
                            String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed), AppUtils.getAppContext().getString(R.string.call_settings));
                            showErrorPage(errorMessage);
                        }
                    }
                    else if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                        String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error), AppUtils.getAppContext().getString(R.string.call_settings));
                        showErrorPage(errorMessage);
                    }
                }
                else {
                    super.onReceivedError(view, request, error);
                }
            }
        });
    }

    /**
     * Replaces the WebView content with a minimal white page showing the escaped message.
     */
    public void showErrorPage(String errorMessage) {
        AppLogger.d(TAG, "Hub::log Loading error view with errorMessage (" + errorMessage + " )");
        // Escape the message so that it cannot inject markup or script into the page
        String safeMessage = errorMessage != null ? TextUtils.htmlEncode(errorMessage) : null;
        String errorHTML = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"
                + "\n"
                + "<head>\n"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"/>\n"
                + "<style>\n"
                + "    body { background-color: #FFFFFF; font-family: sans-serif; color:black;}\n"
                + "</style>\n"
                + "</head>\n"
                + "<body>" +
                "<div style=\"text-align:center;margin-top:2px;text-align:left;\">" +
                "<div>" +
                "<p>" +
                safeMessage +
                "</p>" +
                "</div>";

        // A null MIME type makes WebView treat the data as text/html. The data is a URL's part, so
        // '%' and '#' (the style's colour, an escaped character) are escaped as in a URL.
        webView.loadData(errorHTML.replace("%", "%25").replace("#", "%23"), null, null);
    }

    /**
     * All progress changes go through this method. Callers run on the main thread: WebView
     * callbacks, `loadUrl`, and `handleLoadError` via `runOnUiThread`.
     */
    private void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, ToolbarHost toolbarHost, Toolbar.OnMenuItemClickListener listener) {
        // Inflates the main menu into the toolbar, then calls `onPrepareOptionsMenu` at once so
        // item state is applied to that menu before it is shown.
        toolbarHost.inflateMenu(toolbar,R.menu.main_menu, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
        toolbarHost.setNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);
    }

    @Override
    protected boolean onMenuItemClicked(MenuItem item) {
        // Toolbar item clicks go through the fragment's standard options handling.
        return onOptionsItemSelected(item);
    }

    /**
     * Ignores `resId` and always uses the back-arrow drawable. The host activity must be a
     * `HomeScreenActivity`, or the cast fails.
     */
    @Override
    protected void configureNavigation(boolean isVisible, int resId, View.OnClickListener onClickListener) {
        ((HomeScreenActivity)getActivity()).setNavigationMode(isVisible, onClickListener, R.drawable.action_top_nav_arrow);
    }

    /**
     * Picks the URL from a string resource when the config is local, and from the fetched config
     * details otherwise. Every call repeats the whole flow: network check, new token and new POST.
     * This is how all the retry paths reload.
     */
    private void loadCallSettingsUrl() {
        String callSettingsUrl;
        if (AppUtils.isLocalConfig()) {
            callSettingsUrl = getString(R.string.webCallSettingsUrl);
        }
        else {
            callSettingsUrl = ApiClient.getInstance().getConfigDetails().getWebCallSettingsUrl();
        }
        loadUrl(callSettingsUrl);
    }

    /**
     * Fails fast with the not-reachable page when there is no connection. Otherwise it shows the
     * spinner and chains the token fetch into a POST whose body becomes the page HTML.
     */
    private void loadUrl(String url) {
        if (!NetworkMonitor.getInstance().isConnected(AppUtils.getAppContext())) {
            AppLogger.d(TAG, "no internet connection");
            showErrorPage(String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error), AppUtils.getAppContext().getString(R.string.call_settings)));
            return;
        }
        AppLogger.d(TAG, "fetch login token");
        setProgressVisibility(View.VISIBLE);

        Observable<String> authObservable = UserSession.getInstance().fetchLoginToken()
                .flatMap(new Function<String, Observable<String>>() {
                    @Override
                    public Observable<String> apply(@NonNull String token) throws Exception {
                        return buildAuthObservable(token);

                    }

                    public Observable<String> buildAuthObservable(String token) {
                        Observable<String> observable = null;
                        // The request body and the POST are built only when the token is
                        // non-empty. `requestBody` is set here, before the deferred POST reads it.
                        if (!TextUtils.isEmpty(token)) {
                            AppLogger.d(TAG, "Hub::log authenticateHubUser token received");
                            requestBody = buildCallSettingsParams(token);
                            // `Observable.create` defers the blocking call until subscription, so
                            // it runs on the scheduler chosen by `subscribeOn` below.
                            observable = Observable.create((ObservableOnSubscribe<String>) emitter -> performAuthRequest(url, emitter));
                        }
                        return observable;
                    }

                    private void performAuthRequest(String url, ObservableEmitter<String> emitter) throws Exception {
                        // Cookies set by the server are kept in SharedPreferences through this
                        // jar.
                        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(webView.getContext()));
                        OkHttpClient okHttpClient = AppUtils.newHttpClientBuilder(ApiClient.getInstance().getHttpClient())
                                .cookieJar(cookieJar)
                                //Disable automatic redirection so that it can be handled below
                                .followRedirects(false)
                                .build();
                        Request request = new Request.Builder()
                                .url(url)
                                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody))
                                .header("X-BELRITO-PROTOCOL-VERSION", getString(R.string.x_belrito_protocol_version))
                                .header("User-Agent", AppUtils.getUserAgent())
                                .build();

                        try {
                            // `execute()` blocks. This is acceptable only because the subscription
                            // runs on the background looper rather than the main thread.
                            Response response = okHttpClient.newCall(request).execute();
                            if (response.isSuccessful()) {
                                // `string()` reads the whole body into memory and emits it as the
                                // page HTML.
                                emitter.onNext(response.body().string());
                                emitter.onComplete();
                            }
                            else {
                                String errorMessage = response.message();
                                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    // The first 401 restarts the flow on the UI thread and returns
                                    // without signalling this emitter, so this chain never
                                    // completes. A second 401 falls through to `onError` with the
                                    // HTTP reason phrase.
                                    if (authRetryCount.get() == 0) {
                                        authRetryCount.incrementAndGet();
                                        runOnUiThread(() -> loadCallSettingsUrl());
                                        return;
                                    }
                                }
                                else if (response.code() == HttpURLConnection.HTTP_MOVED_PERM
                                        || response.code() == HttpURLConnection.HTTP_MOVED_TEMP
                                        || response.code() == 307) {

                                    String redirectUrl = response.header("Location");

                                    AppLogger.d(TAG, "URL Redirect " + response.code() + " new location " + redirectUrl);
                                    // A 301, 302 or 307 to a new location starts a fresh `loadUrl`
                                    // there, which means a new token and a new POST rather than a
                                    // follow of the redirect. A missing Location header, or one
                                    // equal to the current URL ignoring case, falls through to
                                    // `onError`.
                                    if (redirectUrl != null && !redirectUrl.equalsIgnoreCase(url)) {
                                        runOnUiThread(() -> loadUrl(redirectUrl));
                                        return;
                                    }
                                }
                                else if (response.code() >= HttpURLConnection.HTTP_INTERNAL_ERROR && response.code() <= 599
                                        || response.code() == HttpURLConnection.HTTP_NOT_FOUND
                                        || response.code() == HttpURLConnection.HTTP_BAD_METHOD) {
                                    // A 500 to 599, 404 or 405 uses the localized not-reachable
                                    // text. Any other failing code, such as 400, keeps the
                                    // server's reason phrase as the message.
                                    errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error), AppUtils.getAppContext().getString(R.string.call_settings));
                                }
                                emitter.onError(new Exception(errorMessage));
                            }

                        }
                        catch (IOException e) {
                            AppLogger.e(TAG, e.getMessage(), e);
                            // Network failures end the chain as errors, and the subscriber turns
                            // them into the error page.
                            emitter.onError(e);
                        }
                    }
                });

        // The token fetch and the POST run on the background looper's thread. The success and
        // error handlers are delivered on the main thread.
        authObservable.subscribeOn(AndroidSchedulers.from(AppUtils.getBackgroundLooper()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((String html) -> loadHtmlWithBaseUrl(url, html), (Throwable e) -> showLoadError(e));
    }

    /**
     * Using the request URL as both the base and the history URL makes relative links and scripts
     * in the returned HTML resolve against the call settings server.
     */
    private void loadHtmlWithBaseUrl(String url, String html) throws Exception {
        runOnUiThread(() -> {
            if (requestBody != null) {
                webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", url);
            }
        });
    }

    private void showLoadError(Throwable e) throws Exception {
        runOnUiThread(() -> handleLoadError(e));
    }

    /**
     * No page finish follows a failed request, so the spinner is hidden here before the
     * exception's message is shown as the error page.
     */
    private void handleLoadError(Throwable e) {
        AppLogger.e(TAG, e.getMessage(), e);
        setProgressVisibility(View.GONE);
        showErrorPage(e.getMessage());
    }

    /**
     * Builds the top-level body. A `JSONException` stops filling at the failing step, but the
     * fields set so far are still returned as a JSON string.
     */
    private String buildCallSettingsParams(String token) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("userId", UserSession.getInstance().getUserProfile().getUserId());
            obj.put("authorization", "BroadWorksSSO " + token);
            obj.put("appName", getString(R.string.internal_app_name));
            obj.put("appVersion", getString(R.string.internal_app_version));
            obj.put("deviceMobileNo", Preferences.getPhoneNumber(""));
            // For example, an English UK default locale gives "en_GB".
            obj.put("language", Locale.getDefault().toString());

            String platform;
            if (getResources().getBoolean(R.bool.isTablet)) {
                platform = "android_Tab";
            }
            else {
                platform = "android_Mob";
            }

            obj.put("platform", platform);

            // populate the services
            addServicesParam(obj);

            // populate branding params
            JSONObject jsBranding = new JSONObject();
            // Reads `fontFamily` from the app theme. If it is unset, `getString(0)` is null, and
            // `put` with a null value removes `fontStyle` rather than storing null. The array is
            // recycled because `TypedArray` instances are pooled.
            TypedArray a = getActivity().obtainStyledAttributes(R.style.AppTheme, new int[]{android.R.attr.fontFamily});
            jsBranding.put("fontStyle", a.getString(0));
            a.recycle();
            JSONObject jsBrandingFontSize = new JSONObject();
            // `getDimension` returns pixels, and dividing by `scaledDensity` converts back to sp.
            // For example, a 16sp dimension at a scaled density of 2.0 gives 32px and is sent as
            // 16.0.
            jsBrandingFontSize.put("RestrictiveButtonStyle", getResources().getDimension(R.dimen.RestrictiveButtonStyle) / getResources().getDisplayMetrics().scaledDensity);
            jsBrandingFontSize.put("RestrictiveLabelStyle", getResources().getDimension(R.dimen.RestrictiveLabelStyle) / getResources().getDisplayMetrics().scaledDensity);
            jsBrandingFontSize.put("RestrictiveSmallLabelStyle", getResources().getDimension(R.dimen.RestrictiveSmallLabelStyle) / getResources().getDisplayMetrics().scaledDensity);

            jsBranding.put("fontSize", jsBrandingFontSize);

            JSONObject jsBrandingColor = new JSONObject();
            // Each brand colour is sent as the hex string produced by `AppUtils.getColorHex` for
            // that resource.
            jsBrandingColor.put("PrimaryButton", AppUtils.getColorHex(R.color.PrimaryButton));
            jsBrandingColor.put("ContentBackground", AppUtils.getColorHex(R.color.ContentBackground));
            jsBrandingColor.put("ControlBackground", AppUtils.getColorHex(R.color.ControlBackground));
            jsBrandingColor.put("PrimaryBackground", AppUtils.getColorHex(R.color.PrimaryBackground));
            jsBrandingColor.put("PrimaryText", AppUtils.getColorHex(R.color.PrimaryText));
            jsBrandingColor.put("PrimaryContentText", AppUtils.getColorHex(R.color.PrimaryContentText));
            jsBrandingColor.put("SecondaryContentText", AppUtils.getColorHex(R.color.SecondaryContentText));
            jsBrandingColor.put("TertiaryContentText", AppUtils.getColorHex(R.color.TertiaryContentText));
            jsBrandingColor.put("DimmedText", AppUtils.getColorHex(R.color.DimmedText));
            jsBrandingColor.put("Separators", AppUtils.getColorHex(R.color.Separators));
            jsBrandingColor.put("SymbolicGreen", AppUtils.getColorHex(R.color.SymbolicGreen));
            jsBrandingColor.put("SymbolicRed", AppUtils.getColorHex(R.color.SymbolicRed));

            jsBranding.put("color", jsBrandingColor);

            obj.put("branding", jsBranding);

            // Configured parameters go in last, at the top level. Because `put` replaces an
            // existing key, a parameter named like an earlier field, such as "platform", overrides
            // it.
            addCallSettingParams(obj);
        }
        catch (JSONException e) {
            AppLogger.e(TAG, "Error while create call settings param", e);
        }
        return obj.toString();
    }

    /**
     * Turns the config's services into an array such as [{"name":"A","visible":true}]. A service
     * whose entry fails is logged and skipped, and the others are still added.
     */
    private void addServicesParam(JSONObject param) {
        List<ServiceSettings> services = null;
        ConfigDetailsBean configDetailsBean = ApiClient.getInstance().getConfigDetails();
        if (configDetailsBean != null) {
            services = configDetailsBean.getServices();
        }
        if (services != null && services.size() > 0) {
            try {
                JSONArray jsArray = new JSONArray();
                for (ServiceSettings service : services) {
                    try {
                        String name = service.getName();
                        boolean visible = service.isVisible();
                        JSONObject jsService = new JSONObject();
                        jsService.put("name", name);
                        jsService.put("visible", visible);
                        jsArray.put(jsService);
                    }
                    catch (JSONException e) {
                        AppLogger.e(TAG, e.getMessage(), e);
                    }
                }
                param.put("services", jsArray);
            }
            catch (JSONException e) {
                AppLogger.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Adds each configured key/value at the top level, typed by its declared type. Entries with a
     * null value or type are skipped.
     */
    private void addCallSettingParams(JSONObject param) {
        List<CallSettingParameter> parameters = null;
        ConfigDetailsBean configDetailsBean = ApiClient.getInstance().getConfigDetails();
        if (configDetailsBean != null) {
            parameters = configDetailsBean.getParameters();
        }
        if (parameters != null && parameters.size() > 0) {
            for (CallSettingParameter parameter : parameters) {
                String key = "";
                try {
                    key = parameter.getKey();
                    String value = parameter.getValue();
                    String type = parameter.getType();
                    if (value == null || type == null) continue;
                    // The type match ignores case, and unknown types are sent as strings. For
                    // example, key "timeout", value "30", type "Integer" becomes "timeout":30 as a
                    // long. `parseBoolean` is true only for "true" in any case, so "yes" becomes
                    // false.
                    switch (type.toLowerCase()) {
                        case "boolean":
                            param.put(key, Boolean.parseBoolean(value));
                            break;
                        case "integer":
                            param.put(key, Long.parseLong(value));
                            break;
                        case "decimal":
                            param.put(key, Double.parseDouble(value));
                            break;
                        case "string":
                        default:
                            param.put(key, value);
                            break;
                    }
                } catch (JSONException e) {
                    AppLogger.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    private void hideKeyboard() {
        //Hide on destroy
        InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /**
     * Called from `onViewCreated` after `initViews`. It has no body here.
     */
    public void initState() {
    }

    /**
     * Called from `onViewCreated` after `initState`. It has no body here.
     */
    public void initObservers() {
    }

    /**
     * Called last from `onViewCreated`. It has no body here.
     */
    public void initDefaults() {
    }
}
