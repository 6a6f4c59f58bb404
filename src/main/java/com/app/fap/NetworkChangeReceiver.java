/*
 * Turns each connectivity broadcast into one notification of a single static Observable, so every
 * observer shares one receiver; nothing about the new state is passed along.
 */
package com.app.fap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Observable;

/**
 * Told of connectivity changes (CONNECTIVITY_ACTION, registered by HomeFragment); tells the
 * observers of its static Observable, which read the new state themselves.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final NetworkObservable observable = new NetworkObservable();

    public static Observable getObservable() {
        return observable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        observable.connectionChanged();
    }

    private static class NetworkObservable extends Observable {
        void connectionChanged() {
            // Observable.notifyObservers does nothing unless setChanged was called first.
            setChanged();
            notifyObservers();
        }
    }
}
