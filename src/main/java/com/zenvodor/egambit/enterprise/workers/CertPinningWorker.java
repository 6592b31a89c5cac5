/*
 * Refreshes certificate pins for the domains the backend lists, but only while pinning is enabled
 * on the agent. The pin list arrives as a JSON string and is logged by CertPinListLogger. A custom
 * transformer then connects to each domain over HTTPS and compares its stored Base64 pins with the
 * server's certificate chain. It records the fresh chain where they differ and an empty array
 * where they match. The result goes under "networkprotection" through DeviceInfoCollector and
 * PolicyUploadMapper on io threads, and the worker reports success without waiting for that
 * upload.
 */
package com.zenvodor.egambit.enterprise.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import app.network.tasks.AppHelper;
import app.network.api.ApiClient;
import app.device.agent.DeviceInfoCollector;
import app.device.agent.DeviceAgent;
import app.device.agent.PolicySettings;
import app.device.agent.PolicyUploadMapper;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class CertPinningWorker extends RxWorker {

    public CertPinningWorker( Context context, WorkerParameters parameters ){ super( context, parameters ); }

    @Override
    public Single<Result> createWork() {
        boolean needPinning = DeviceAgent.getInstance().isCertPinningEnabled();

        // With pinning off, nothing is fetched and the worker reports failure.
        if( ! needPinning ) return AppHelper.wrapSingle( Single.just( Result.failure() ) );

        else {
            ApiClient api = DeviceAgent.getInstance().getApiClient();

            return api.api.getCertPinning()
                    .doOnSuccess( new CertPinListLogger( api ) )
                    .compose( new SingleTransformer<String, Result>() {
                        @Override
                        public SingleSource<Result> apply(final Single<String> source) {
                            return new SingleSource<Result>() {
                                @Override
                                public void subscribe(final SingleObserver<? super Result> observer) {
                                    source.subscribe( new SingleObserver<String>() {

                                        @Override
                                        public void onSubscribe(Disposable disposable) {

                                        }

                                        @Override
                                        public void onSuccess(String t) {
                                            try {

                                                JSONObject json = new JSONObject( t );
                                                // Expects an object of the form {"domains": {host:
                                                // [pin, ...]}}; a missing key or a non-array value
                                                // throws and ends in failure.
                                                JSONObject domains = json.getJSONObject( "domains" );
                                                Iterator<String> iter = domains.keys();
                                                JSONObject writeJson = new JSONObject();

                                                while( iter.hasNext() ) {
                                                    String key = iter.next();
                                                    JSONArray jsonArray = new JSONArray();
                                                    JSONArray existing = (JSONArray) domains.get( key );

                                                    HttpsURLConnection con = null;
                                                    Certificate[] serverCerts = null;

                                                    try {
                                                        // Each key is used as the host of an https URL.
                                                        // connect() performs the TLS handshake so that
                                                        // getServerCertificates() can return the peer chain,
                                                        // with the server's own certificate first.
                                                        con = (HttpsURLConnection) new URL( "https://" + key )
                                                                .openConnection();
                                                        con.connect();
                                                        serverCerts = con.getServerCertificates();
                                                        con.disconnect();
                                                    } catch( IOException e ) {
                                                        e.printStackTrace();
                                                        // A domain that cannot be reached is left out of
                                                        // writeJson entirely, and the remaining domains are
                                                        // still processed.
                                                        continue;
                                                    }

                                                    // True when the stored pins are a prefix of the server chain
                                                    boolean pinsMatch = true;

                                                    // Example: stored pins [A, B] against server chain
                                                    // [A, B, C] match, while [A, C] or three stored pins
                                                    // against two server certificates do not. An empty
                                                    // stored array always matches.
                                                    if( existing.length() > serverCerts.length ) pinsMatch = false;
                                                    else {
                                                        for( int i = 0; i < existing.length(); i++ ) {
                                                            // Pins are compared position by position as Base64
                                                            // of each certificate's full encoding, without line
                                                            // wraps.
                                                            if( existing.getString( i ).compareTo(
                                                                    Base64.encodeToString( serverCerts[i].getEncoded(), Base64.NO_WRAP ) ) != 0 ) {
                                                                pinsMatch = false;
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    if( pinsMatch == false ) {
                                                        // On a mismatch the whole current chain is written,
                                                        // not only the entries that differ.
                                                        for( int i = 0; i < serverCerts.length; i++ ) {
                                                            jsonArray.put( Base64.encodeToString( serverCerts[i].getEncoded(), Base64.NO_WRAP ) );
                                                        }
                                                    }

                                                    writeJson.put( key, jsonArray );
                                                }

                                                HashMap<String, Object> hashMap = new HashMap<>();
                                                // All per-domain results travel under the single key
                                                // "networkprotection".
                                                hashMap.put( "networkprotection", writeJson );

                                                SharedPreferences preferences = PolicySettings.PREFS;

                                                // Every reachable domain from the response is
                                                // present in writeJson, including matching domains
                                                // with empty arrays.
                                                final PolicyUploadMapper uploadMapper = new PolicyUploadMapper( hashMap, DeviceAgent.getInstance() );

                                                DeviceInfoCollector deviceInfo = new DeviceInfoCollector( DeviceAgent.getInstance() );

                                                final Scheduler scheduler = Schedulers.io();

                                                // Fire and forget: subscribe() with no callbacks
                                                // starts device info collection and then the upload
                                                // on io threads, and their outcome does not affect
                                                // the Result emitted just below.
                                                deviceInfo.subscribeOn( scheduler )
                                                        .observeOn( scheduler )
                                                        .flatMap( uploadMapper )
                                                        .subscribeOn( scheduler )
                                                        .subscribe();

                                                observer.onSuccess( Result.success() );
                                            }
                                            catch( Exception e ) {
                                                this.onError( e );
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable t) {
                                            // Reached both for errors from the fetch and for
                                            // exceptions passed on from onSuccess, and in either
                                            // case it reports failure.
                                            observer.onSuccess( Result.failure() );
                                        }
                                    } );
                                }
                            };
                        }
                    } );
        }
    }
}
