/*
 * Stand-in for android-pdf-viewer's PDFView (com.github.barteksc:android-pdf-viewer is not served),
 * a renderer, so plain: load() opens the file on a worker thread, checks that it is a PDF (starts
 * with %PDF-), counts its page objects and reports the count through onRender (onInitiallyRendered),
 * or reports onError for a file that can't be read or is not a PDF. Listeners are told on the main
 * thread. It draws no pages.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Configurator keeps only the two listeners, and load reports through the view's main-thread
 * handler; every other setter drops its argument, unlike the library's view, which applies those
 * options when it renders pages.
 */
public class PDFView extends RelativeLayout {
    /**
     * The lookahead skips page-tree nodes, so "/Type/Pages" adds nothing while "/Type /Page" adds
     * one; the library reads the page count from the document's page tree instead.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int pageCount;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    public class Configurator {
        private final File file;
        private OnErrorListener onErrorListener;
        private OnRenderListener onRenderListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            return this;
        }

        public Configurator fitEachPage(boolean fitEachPage) {
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener onPageErrorListener) {
            return this;
        }

        public Configurator onRender(OnRenderListener onRenderListener) {
            this.onRenderListener = onRenderListener;
            return this;
        }

        public void load() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int pages = 0;
                    Throwable error = null;
                    try {
                        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
                        if (!text.startsWith("%PDF-")) {
                            throw new IOException("File not in PDF format: " + file);
                        }
                        for (Matcher page = PAGE.matcher(text); page.find(); ) {
                            pages++;
                        }
                    } catch (IOException e) {
                        error = e;
                    }
                    final int count = pages;
                    final Throwable failure = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pageCount = count;
                            if (failure != null) {
                                if (onErrorListener != null) {
                                    onErrorListener.onError(failure);
                                }
                            } else if (onRenderListener != null) {
                                onRenderListener.onInitiallyRendered(count);
                            }
                        }
                    });
                }
            }, "PDFView load").start();
        }
    }
}
