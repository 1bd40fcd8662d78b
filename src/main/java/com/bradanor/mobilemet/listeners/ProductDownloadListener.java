package com.bradanor.mobilemet.listeners;

/** Told when SybeMexConfig has finished refreshing the product configuration. */
public interface ProductDownloadListener {
    void productsDownloaded();
}
