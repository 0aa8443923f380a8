package com.velteno.libterms.http;

import com.velteno.libterms.model.TermsConfig;

/**
 * Downloads the terms config from the terms server.
 */
public interface TermsConfigurationDownloadController {

    void downloadTermsConfiguration(TermsConfigurationRequestParameters params, TermsConfigControllerListener listener);

    /**
     * Hears the result of a download, on the main thread.
     */
    interface TermsConfigControllerListener {
        void termsDownloaded(TermsConfig termsConfig);

        void termsDownloadFailed(String reason);
    }
}
