/*
 * A web page fragment whose URL comes from its configured page, with any "url" argument it was
 * given used when the page has none.
 */
package com.bradanor.mobilemet.views.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;

/** The FACEBOOK page: loads its page's URL. */
public class WebPageView extends TabletWebView {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PageModel page = SybeMexConfig.getPage(this);
        if (page != null && page.url != null) {
            // The arguments must be written before the superclass's onCreateView, which loads the
            // page through refresh() when autorefresh is on; getArguments() must be non-null here.
            getArguments().putString("url", page.url);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
