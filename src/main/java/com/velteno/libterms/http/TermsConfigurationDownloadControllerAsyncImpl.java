/*
 * Each download runs on a new thread named TermsConfigDownload. It makes up to
 * HTTPUtils.DEFAULT_NUMBER_OF_RETRIES attempts and stops at the first that yields a config. The
 * outcome is then posted to the main looper of the stored context, where the listener hears
 * exactly one callback. download performs a single attempt, using requestUrl and encode to build
 * the query and readAll for the body.
 */
package com.velteno.libterms.http;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.http.utils.HTTPUtils;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.TermsLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads the terms config off the main thread: GET {endpoint}/getLatest, with the request fields as
 * query parameters and the language as the Accept-Language header. The JSON answer becomes a
 * TermsConfig. The listener hears the result on the main thread.
 */
public class TermsConfigurationDownloadControllerAsyncImpl implements TermsConfigurationDownloadController {
    private static final String logTag = "TermsDownload";

    private final Context context;

    public TermsConfigurationDownloadControllerAsyncImpl(Context context) {
        this.context = context;
    }

    @Override
    public void downloadTermsConfiguration(final TermsConfigurationRequestParameters params,
                                           final TermsConfigControllerListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                TermsConfig config = null;
                String reason = null;
                // Stops at the first attempt that yields a config, and reason keeps only the last
                // failure. Example with three retries: attempts 1 and 2 fail and attempt 3
                // succeeds, so the listener gets the config and both earlier reasons are dropped.
                // Gson's runtime parse errors are caught here as well.
                for (int attempt = 1; config == null && attempt <= HTTPUtils.DEFAULT_NUMBER_OF_RETRIES; attempt++) {
                    try {
                        config = download(params);
                    } catch (Exception e) {
                        reason = e.toString();
                        TermsLog.w(logTag, "Terms config download failed (attempt " + attempt + "): " + reason);
                    }
                }
                // Final copies, so the posted runnable can read values from the loop.
                final TermsConfig result = config;
                final String failure = reason;
                // The download thread has no looper, so the result is posted to the context's main
                // looper to reach the listener on the main thread.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // If the retry count is below 1, the loop never runs, and the listener
                        // gets termsDownloadFailed with a null reason.
                        if (result != null) {
                            listener.termsDownloaded(result);
                        } else {
                            listener.termsDownloadFailed(failure);
                        }
                    }
                });
            }
        }, "TermsConfigDownload").start();
    }

    /**
     * Makes one attempt. A status outside 200 to 299 or an empty body ends in an IOException,
     * which the caller's loop treats as a failed attempt.
     */
    private TermsConfig download(TermsConfigurationRequestParameters params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl(params)).openConnection();
        try {
            connection.setRequestProperty("Accept-Language", params.acceptLanguage);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            // Any status outside the 2xx range fails the attempt. For example, 304 throws "HTTP
            // status 304" and the loop retries.
            if (status < 200 || status > 299) {
                throw new IOException("HTTP status " + status);
            }
            TermsConfig config = new Gson().fromJson(readAll(connection.getInputStream()), TermsConfig.class);
            // Gson returns null for an empty body, so an empty 200 answer also counts as a
            // failure.
            if (config == null) {
                throw new IOException("Empty terms config");
            }
            return config;
        } finally {
            // Disconnects on every path, thrown exceptions included.
            connection.disconnect();
        }
    }

    private static String requestUrl(TermsConfigurationRequestParameters params) throws IOException {
        // All eight parameters are always sent. A null value becomes empty, as in
        // "&countryCode=&platform=android".
        return params.endpoint + "/" + ServerConfig.TERMS_CONFIG_PATH
                + "?complianceLevelString=" + encode(params.complianceLevelString)
                + "&sdkVersion=" + encode(params.sdkVersion)
                + "&ageWhenAccepted=" + encode(params.ageWhenAccepted)
                + "&currentVersion=" + encode(params.currentVersion)
                + "&preCOPPA=" + encode(params.preCOPPA)
                + "&countryCode=" + encode(params.countryCode)
                + "&platform=" + encode(params.platform)
                + "&appId=" + encode(params.appId);
    }

    private static String encode(Object value) throws IOException {
        // Non-string values go through String.valueOf before encoding; for example, a Boolean true
        // is sent as "true".
        return value == null ? "" : URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Reads in 4096-byte chunks until end of stream and decodes the whole body as UTF-8 at the
     * end. A multibyte character split across two chunks still decodes correctly. The stream is
     * closed even when reading fails.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
