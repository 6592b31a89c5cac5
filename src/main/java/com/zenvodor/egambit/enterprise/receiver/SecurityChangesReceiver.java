package com.zenvodor.egambit.enterprise.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import b.b0.g_2;
import b.b0.n;
import b.b0.x.l;

import app.core.BaseApplication;

import com.zenvodor.egambit.enterprise.workers.SendParamsWorker;

public class SecurityChangesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = "onReceive: " + intent;
        // With APPEND, each broadcast adds another send job after any that are pending, instead of
        // dropping the new one.
        n.a_2 sendParamsBuilder = new n.a_2(SendParamsWorker.class);
        sendParamsBuilder.b_4.j = SendParamsWorker.connectedConstraints();
        l.e(BaseApplication.appContext).b(
                "send_params_wkr",
                g_2.APPEND,
                sendParamsBuilder.a()
        );
    }
}
