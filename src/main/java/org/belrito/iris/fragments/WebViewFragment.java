/*
 * Hosts a WebView with a centered ProgressBar that shows while a page loads and hides when it
 * finishes. The home screen sets the configured link, and reloadPage posts a request back to
 * HomeScreenActivity.loadWebLink to load it. When fromNotification is set, reloadPage loads the
 * stored "landing_page_url_params" address itself. pageLoaded is set when a page finishes, so a
 * restore event reloads only when nothing has loaded. The view fields are cleared with the view,
 * so every public method does nothing while there is no view.
 */
package org.belrito.iris.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.model.PresenceBean;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.managers.PresenceFormatter;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.util.Preferences;
import org.json.JSONObject;

/** The web view landing page: shows the configured landing link in a web view. */
public class WebViewFragment extends Fragment {
    public static final String TAG = "WebViewFragment";

    /**
     * The configured landing link; getUrl reads its address, and reloadPage hands it to the home
     * screen.
     */
    private LinkBean.Link link;
    /**
     * Opened before the configuration came (its link the stored landing address): with no session to
     * fill the address, the one filled at the last sign-in is shown until a configured link is set.
     */
    private boolean fromNotification;
    /**
     * Set by onPageFinished and by setPageLoaded; onActivityEvent reloads only while it is false.
     */
    private boolean pageLoaded;
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        webView = new WebView(inflater.getContext());
        // JavaScript is turned on, which updatePresence relies on to call the page's
        // updatePresence function.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                setProgressVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                // Any page that finishes, a redirect included, marks the page loaded and hides the
                // spinner.
                setProgressVisibility(View.GONE);
            }
        });
        progressBar = new ProgressBar(inflater.getContext());
        progressBar.setVisibility(View.GONE);
        root.addView(webView);
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadPage();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once the views are dropped, loadUrl, reload, setLoading and the progress calls do
        // nothing until a new view is created.
        webView = null;
        progressBar = null;
    }

    public void setLandingPageLink(LinkBean.Link link) {
        this.link = link;
        // A configured link ends the fromNotification mode, so the next reloadPage goes through
        // the home screen.
        fromNotification = false;
    }

    public void setFromNotification(boolean fromNotification) {
        this.fromNotification = fromNotification;
    }

    public void setPageLoaded(boolean pageLoaded) {
        this.pageLoaded = pageLoaded;
    }

    /** The address of the configured link. */
    public String getUrl() {
        return link == null ? null : link.getUrl();
    }

    /** The address the web view shows now. */
    public String getCurrentUrl() {
        return webView == null ? null : webView.getUrl();
    }

    public String getPageTitle() {
        return webView == null ? null : webView.getTitle();
    }

    /**
     * Loads the configured link afresh through the home screen, which fills in its fields and keeps
     * the filled address; posted, so a reload as the screen comes back runs once it is resumed. Opened
     * before the configuration, it shows the address filled at the last sign-in.
     */
    public void reloadPage() {
        if (fromNotification) {
            // When the stored address is missing, the configured link's address is loaded instead.
            loadUrl(Preferences.getString("landing_page_url_params", getUrl()));
        } else if (getUrl() != null && webView != null) {
            // The current link is captured, so the posted task loads the link as it was at this
            // call even if setLandingPageLink replaces it first.
            LinkBean.Link page = link;
            webView.post(() -> {
                // By the time the task runs, the fragment may be detached; then getActivity is no
                // longer the home screen and nothing loads.
                if (getActivity() instanceof HomeScreenActivity) {
                    ((HomeScreenActivity) getActivity()).loadWebLink(page, false, true);
                }
            });
        }
    }

    /** Reloads the page shown now. */
    public void reload() {
        if (webView != null) {
            webView.reload();
        }
    }

    public void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /** 100: the screen was restored; the landing page is loaded again if it had not finished. */
    public void onActivityEvent(int event) {
        // Because pageLoaded stays true once a page has finished, a restore after a finished load
        // keeps the page as it is.
        if (event == 100 && !pageLoaded) {
            reloadPage();
        }
    }

    /** Goes back in the page history; false when there is nothing to go back to. */
    public boolean handleBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** Stops a load in progress when false. */
    public void setLoading(boolean loading) {
        if (!loading && webView != null) {
            // Passing true does nothing; only false acts, by stopping a load in progress.
            webView.stopLoading();
        }
    }

    public void setProgressVisibility(int visibility) {
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    /** Hands the user's presence, as the server last reported it, to the page's updatePresence(status). */
    public void updatePresence() {
        // The presence is looked up for the session's user id; with no presence known, or no view,
        // nothing is sent.
        PresenceBean presence = PresenceFormatter.getInstance().getPresence(UserSession.getInstance().getUserId());
        if (webView != null && presence != null) {
            // JSONObject.quote turns the status into a quoted string with its special characters
            // escaped, so a status of Away becomes the call updatePresence("Away").
            webView.evaluateJavascript("updatePresence(" + JSONObject.quote(presence.getStatus()) + ")", null);
        }
    }
}
