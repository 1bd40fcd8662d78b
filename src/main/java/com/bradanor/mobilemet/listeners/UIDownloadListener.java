package com.bradanor.mobilemet.listeners;

/** Told when SybeMexConfig has finished refreshing the UI archive. */
public interface UIDownloadListener {
    void uiDownloaded();
}
