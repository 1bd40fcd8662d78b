/* Stand-in for android-pdf-viewer's ScrollHandle (the library is not served). */
package com.github.barteksc.pdfviewer.scroll;

/**
 * Empty here, while the library's interface declares layout and scroll methods.
 */
public interface ScrollHandle {
}
