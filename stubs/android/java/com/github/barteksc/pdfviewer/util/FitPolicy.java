/* Stand-in for android-pdf-viewer's FitPolicy (the library is not served). */
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    WIDTH, HEIGHT, BOTH
}
