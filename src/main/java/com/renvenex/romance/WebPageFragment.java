/*
 * Shows one web page in a WebView owned by a retained fragment and reports loading to the host
 * activity through WebPageListener. onAttach takes the listener from the host, onCreateView builds
 * the WebView once and reuses it after the activity is recreated, and onActivityCreated loads the
 * "URL_PAGINA" argument only on a fresh start. The WebView stays invisible until a page finishes
 * loading. Link clicks load inside the same view.
 */
package com.renvenex.romance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Permite la carga de páginas en un WebView.
 */
public class WebPageFragment extends Fragment {

    /**
     * The host activity must implement these callbacks. onWebViewReleased is sent when the
     * fragment's view is destroyed.
     */
    interface WebPageListener {
        void onLoadStart();
        void onLoadError(String error);
        void onLoadProgress(int progress);
        void onLoadFinished();
        void onWebViewReleased();
    }

    private WebView webView;
    private WebPageListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement WebPageListener, or this cast throws ClassCastException.
        this.listener = (WebPageListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, the webView field survives a configuration change, and
        // onCreateView then takes the else branch.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The WebView is kept with the retained fragment, so its context is a wrapper that is
        // pointed at each new activity, and the destroyed one is not held.
        if (this.webView == null) {
            this.webView = new WebView(new MutableContextWrapper(container.getContext()));
            // Brings back the history that onSaveInstanceState stored when the fragment had to be
            // rebuilt rather than retained.
            this.webView.restoreState(savedInstanceState);
        } else
            ((MutableContextWrapper) this.webView.getContext()).setBaseContext(container.getContext());

        // Hidden until onPageFinished makes it visible, so partial rendering is not shown.
        this.webView.setVisibility(View.INVISIBLE);
        return this.webView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loads only on the first creation. With saved state, the page comes from the retained
        // view or from restoreState. A URL that fails Patterns.WEB_URL is reported as "ERROR_URL",
        // the same text as AppUtils.getErrorMessage code 18.
        if (savedInstanceState == null && getArguments() != null) {
            String url = getArguments().getString("URL_PAGINA");
            if (url == null || !AppUtils.matchesKind(url, ValidationType.url)) {
                // Notificar el error de URL.
                if (this.listener != null)
                    this.listener.onLoadError("ERROR_URL");
            } else {
                loadUrl(url);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView history into the bundle that onCreateView later passes to
        // restoreState.
        this.webView.saveState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Every callback checks for null, so events from the WebView after detach are dropped.
        this.listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the view hierarchy is torn down here. The WebView object stays in the field so the
        // retained fragment can reuse it.
        if (listener != null)
            listener.onWebViewReleased();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadUrl(String url) {
        // onLoadStart is sent before the URL is parsed, so a malformed URL produces start followed
        // by error.
        if (this.listener != null)
            this.listener.onLoadStart();

        try {
            // The text is parsed again with java.net.URL, and this is what raises
            // MalformedURLException for the catch below.
            URL pageUrl = new URL(url);
            // Establecer un cliente de WebChromeClient que permita ver el avance de la descarga de la página.
            this.webView.setWebChromeClient(
                    new WebChromeClient() {
                        @Override
                        public void onProgressChanged(WebView webView, int newProgress) {
                            if (listener != null)
                                listener.onLoadProgress(newProgress);
                        }
                    });

            // Establecer un cliente de WebViewClient que permita manejar links.
            this.webView.setWebViewClient(
                    new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Each navigation is loaded in this same WebView instead of an outside
                            // app. Returning true tells WebView the request has been handled.
                            view.loadUrl(url);
                            return true;
                        }

                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                            // This form of onReceivedError is called for any failing resource, so
                            // an error can be reported while the main page still loads.
                            if (listener != null)
                                listener.onLoadError(error.toString());
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            if (listener != null)
                                listener.onLoadFinished();

                            // Here webView means the fragment's field. The view is revealed on
                            // every finished page, including links loaded later.
                            webView.setVisibility(View.VISIBLE);
                        }
                    });
            // Habilitar la ejecución de JavaScript en el WebView.
            this.webView.getSettings().setJavaScriptEnabled(true);
            // Cargar el contenido de la página.
            this.webView.loadUrl(pageUrl.toString());

        } catch (MalformedURLException e) {
            if (this.listener != null)
                this.listener.onLoadError(e.toString());
            // Printed after the listener has been told, so the host sees the exception text as the
            // error message.
            e.printStackTrace();
        }
    }
}
