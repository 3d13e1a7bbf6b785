/*
 * Hosts a web view inside a dialog, for a link that must be set before the view is made. Once the
 * view exists, the home screen activity is asked to load the link, and loadUrl lets it put an
 * address into this web view. Closing the dialog in any way tells the home screen that the web
 * link is no longer visible.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.belrito.android.umslibrary.model.LinkBean;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.listeners.FragmentCallback;

/** A web link shown in the app as a dialog. */
public class GroupChatFragment extends DialogFragment {
    public static final String TAG = "GroupChatFragment";

    /**
     * Set through setLink before the view is created. With no link, or a link with no URL, nothing
     * is loaded.
     */
    private LinkBean.Link link;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        // JavaScript is on for the pages loaded here. The plain client keeps link navigation
        // inside this web view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The home screen fills in the link's fields (user, token, ...) and loads the address here.
        if (link != null && link.getUrl() != null) {
            ((HomeScreenActivity) requireActivity()).loadWebLink(link, true, true);
        }
    }

    /** Closed any way (back, the "close" link): the messages beneath are shown to the screen reader again. */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The instanceof check means a dismissal under another host, or after detaching, skips the
        // call.
        if (getActivity() instanceof HomeScreenActivity) {
            ((HomeScreenActivity) getActivity()).setWebLinkVisible(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView = null;
    }

    public void setLink(LinkBean.Link link) {
        this.link = link;
    }

    /** The dialog reports nothing to its host; HomeScreenActivity passes null. */
    public void setCallback(FragmentCallback callback) {
    }

    public void loadUrl(String url) {
        // Ignored before the view is made or after it is destroyed.
        if (webView != null) {
            webView.loadUrl(url);
        }
    }
}
