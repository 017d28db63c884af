/*
 * Fans incoming broadcasts out to registered listeners. An intent whose action is ACTION_PROMOTE
 * hands its integer "action" extra and serializable "data" extra to every promote-message
 * listener. Any other action is treated as a package change, and the action plus the package name
 * taken from the intent's data URI go to every package-change listener. Listeners are added and
 * removed through the public methods, and null listeners are ignored.
 */
package com.fenvabex.libpromo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenvabex.libpromo.IPackageChangeListener;
import com.fenvabex.libpromo.IPromoteMessageListener;
import com.fenvabex.libpromo.PromoteSDK;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Receive broadcast from Other App which is perhaps a Promo APP.
 */
public class LocalBroadcastReceiver extends BroadcastReceiver{

    /**
     * Senders put the message code under the "action" extra and the payload under "data".
     * onReceive checks for this exact action string before treating an intent as a package change.
     */
    public static final String ACTION_PROMOTE = "promo.action.PROMOTE";

    /** Signature permission that promote messages are sent and received with. */
    public static final String PERMISSION_PROMOTE = "promo.permission.PROMOTE";

    /**
     * These are plain lists, so a listener added twice is called twice per broadcast, and one
     * remove call drops only its first occurrence.
     */
    private List<IPackageChangeListener> packageChangeListeners = new ArrayList<>();
    private List<IPromoteMessageListener> promoteMessageListeners = new ArrayList<>();

    public void addPackageChangeListener(IPackageChangeListener listener){
        if(listener != null) {
            packageChangeListeners.add(listener);
        }
    }

    public void removePackageChangeListener(IPackageChangeListener listener){
        if(listener!= null) {
            packageChangeListeners.remove(listener);
        }
    }

    public void addPromoteMessageListener(IPromoteMessageListener listener){
        if(listener!=null) {
            promoteMessageListeners.add(listener);
        }
    }

    public void removePromoteMessageListener(IPromoteMessageListener listener){
        if(listener != null) {
            promoteMessageListeners.remove(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (PromoteSDK.isDebug()) {
            Log.d("PromoteAd", "onReceive action = " + action);
        }

        // An intent without an action is dropped here, before either listener loop runs.
        if(action == null){
            return;
        }

        if(action.equals(ACTION_PROMOTE)){
            // Listeners receive -1 when the sender set no "action" extra.
            int messageAction = intent.getIntExtra("action",-1);
            Serializable data = intent.getSerializableExtra("data");

            for(IPromoteMessageListener listener : promoteMessageListeners) {
                listener.onReceived(messageAction, data);
            }
        }
        else {
            // A package intent carries a URI such as package:com.example.app. Its scheme-specific
            // part, the bare package name, is what the listeners receive.
            String packageName = intent.getData().getSchemeSpecificPart();

            for(IPackageChangeListener listener : packageChangeListeners) {
                listener.onPackageChanged(action, packageName);
            }
        }
    }

}
