package com.zenvodor.egambit.enterprise.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import shared.agent.core.common.util.Utils;
import app.network.api.ApiClient;
import shared.agent.core.main.api.CertPinListFunction;
import shared.agent.core.main.manager.AgentJsonSingle;
import shared.agent.core.main.manager.AgentManager;
import shared.agent.core.main.manager.AgentSettings;
import shared.agent.core.main.manager.NetworkProtectionUpdater;

import d.b.c0.e.f.k;
import d.b.r;
import d.b.s;
import d.b.u;
import d.b.w;
import d.b.x;

import java.io.IOException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the pin list, connects to every listed domain and records each server's current
 * certificate chain where the stored pins no longer match it. The collected result is written
 * under "networkprotection".
 */
public class CertPinningWorker extends RxWorker {

    public CertPinningWorker( Context context, WorkerParameters parameters ){ super( context, parameters ); }

    @Override
    public s<Result> createWork() {
        boolean needPinning = AgentManager.getInstance().isCertPinningEnabled();

        // With pinning disabled the worker reports failure, not success.
        if( ! needPinning ) return Utils.wrapSingle( new k<>( Result.failure() ) );

        else {
            ApiClient api = AgentManager.getInstance().getApi();

            return api.service.getCertPinList()
                    .e( new CertPinListFunction( api ) )
                    .c( new x<String, Result>() {
                        @Override
                        public w<Result> a(final s<String> source) {
                            return new w<Result>() {
                                @Override
                                public void a(final u<? super Result> observer) {
                                    source.a( new u<String>() {

                                        @Override
                                        public void c(d.b.z.c_2 disposable) {

                                        }

                                        @Override
                                        public void e(String t) {
                                            try {

                                                // Expected payload shape: {"domains":
                                                // {"example.com": ["<base64 DER>", ...]}}.
                                                JSONObject json = new JSONObject( t );
                                                JSONObject domains = json.getJSONObject( "domains" );
                                                Iterator<String> iter = domains.keys();
                                                JSONObject writeJson = new JSONObject();

                                                while( iter.hasNext() ) {
                                                    String key = iter.next();
                                                    JSONArray jsonArray = new JSONArray();
                                                    // Each domain value must be a JSON array. Any other
                                                    // type throws here and the run ends in the catch
                                                    // below with failure.
                                                    JSONArray existing = (JSONArray) domains.get( key );

                                                    HttpsURLConnection con = null;
                                                    Certificate[] serverCerts = null;

                                                    try {
                                                        con = (HttpsURLConnection) new URL( "https://" + key )
                                                                .openConnection();
                                                        con.connect();
                                                        serverCerts = con.getServerCertificates();
                                                        con.disconnect();
                                                    } catch( IOException e ) {
                                                        e.printStackTrace();
                                                    }

                                                    // True when the stored pins are a prefix of the server chain
                                                    boolean hasCerts = true;

                                                    if( existing.length() > serverCerts.length ) hasCerts = false;
                                                    else {
                                                        // Pins are compared by position from the start of
                                                        // the chain. For a chain [A,B], stored [A] or [A,B]
                                                        // match, while [B] or [B,A] do not.
                                                        for( int i = 0; i < existing.length(); i++ ) {
                                                            if( existing.getString( i ).compareTo(
                                                                    Base64.encodeToString( serverCerts[i].getEncoded(), Base64.NO_WRAP ) ) != 0 ) {
                                                                hasCerts = false;
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    // Only a mismatching domain gets the fresh chain. A
                                                    // matching domain is written as an empty array.
                                                    if( hasCerts == false ) {
                                                        for( int i = 0; i < serverCerts.length; i++ ) {
                                                            // Encoded with NO_WRAP, exactly as in the comparison
                                                            // above, so a stored value can equal a later
                                                            // encoding of the same certificate.
                                                            jsonArray.put( Base64.encodeToString( serverCerts[i].getEncoded(), Base64.NO_WRAP ) );
                                                        }
                                                    }

                                                    writeJson.put( key, jsonArray );
                                                }

                                                HashMap<String, Object> hashMap = new HashMap<>();
                                                hashMap.put( "networkprotection", writeJson );

                                                SharedPreferences preferences = AgentSettings.preferences;

                                                // Every domain from the response is present in
                                                // writeJson, including matching domains with empty
                                                // arrays.
                                                final NetworkProtectionUpdater idConsumer = new NetworkProtectionUpdater( hashMap, AgentManager.getInstance() );

                                                AgentJsonSingle singleObservable = new AgentJsonSingle( AgentManager.getInstance() );

                                                final r scheduler = d.b.e0.a_2.c_4;

                                                singleObservable.p( scheduler )
                                                        .j( scheduler )
                                                        .g( idConsumer )
                                                        .p( scheduler )
                                                        .n();

                                                observer.e( Result.success() );
                                            }
                                            catch( Exception e ) {
                                                this.b( e );
                                                observer.e( Result.failure() );
                                            }
                                        }

                                        @Override
                                        public void b(Throwable t) {
                                            t.toString();
                                            observer.e( Result.failure() );
                                        }
                                    } );
                                }
                            };
                        }
                    } );
        }
    }
}
