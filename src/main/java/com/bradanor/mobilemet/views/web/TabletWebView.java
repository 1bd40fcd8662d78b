package com.bradanor.mobilemet.views.web;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.Util;
import com.sybemex.forecastsdk.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A web view page, or a dialog when shown with show(). Arguments: "url" (a page to load), or
 * "content" (HTML) with "baseurl"; "title" for the dialog. javascript_src names an asset script
 * run on each loaded page. With autorefresh the page loads as soon as the view exists; otherwise
 * the subclass calls refresh() once its content is ready. Links of HTML content open outside; a link
 * to a PDF opens the PDF page where the screen is a PageRequestHandler.
 */
public class TabletWebView extends DialogFragment {
    protected int custom_layout = R.layout.tablet_webview;
    protected String javascript_src = null;
    protected boolean autorefresh = true;
    protected WebView webview;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title only shows when this fragment is used as a dialog.
        dialog.setTitle(getArguments() == null ? null : getArguments().getString("title"));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(custom_layout, container, false);
        webview = v.findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (javascript_src != null) {
                    // The script is read from assets again after every page load. An unreadable
                    // script evaluates as an empty string.
                    view.evaluateJavascript(asset(javascript_src), null);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String path = request.getUrl().getPath();
                // PDF links are checked first, so they open the PDF page for both URL pages and
                // HTML content.
                if (path != null && path.endsWith(".pdf") && getContext() instanceof Util.PageRequestHandler) {
                    Bundle state = new Bundle();
                    state.putString("url", request.getUrl().toString());
                    ((Util.PageRequestHandler) getContext()).showPDFPage(state, request.getUrl().getLastPathSegment());
                    return true;
                }
                // URL pages follow their links inside this web view. Links in HTML content go to
                // an outside app through ACTION_VIEW.
                if (getArguments() == null || getArguments().getString("content") == null) {
                    return false;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                return true;
            }
        });
        if (autorefresh) {
            // webview is already assigned at this point. refresh() called any earlier returns
            // without loading.
            refresh();
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        webview.destroy();
        super.onDestroyView();
    }

    public void refresh() {
        Bundle args = getArguments();
        // Called before the view exists or without arguments, refresh() does nothing.
        if (webview == null || args == null) {
            return;
        }
        // "content" takes precedence over "url" when both are present.
        if (args.getString("content") != null) {
            webview.loadDataWithBaseURL(args.getString("baseurl"), args.getString("content"), "text/html", "utf-8", null);
        } else if (args.getString("url") != null) {
            webview.loadUrl(args.getString("url"));
        }
    }

    private String asset(String name) {
        try (InputStream in = requireContext().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read() returns -1 at the end of the stream and never 0 for this non-empty buffer.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.eLog("BaronWx:WebView", "Script " + name + " not read: " + e, getContext());
            return "";
        }
    }
}
