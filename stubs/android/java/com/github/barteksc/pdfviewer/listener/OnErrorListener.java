/* Stand-in for android-pdf-viewer's OnErrorListener (the library is not served). */
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
