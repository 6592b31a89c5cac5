package com.zenvodor.egambit.enterprise.workers;

import android.util.Log;

import app.network.api.ApiClient;

import io.reactivex.functions.Consumer;

/**
 * Logs the cert-pinning list received from the server before CertPinningWorker compares it with
 * the live certificate chains. The ApiClient argument is not kept.
 */
public class CertPinListLogger implements Consumer<String> {

    public CertPinListLogger(ApiClient apiClient) {
    }

    @Override
    public void accept(String pinList) {
        Log.d("cert_pinning_wkr", "getCertPinList: " + pinList);
    }
}
