package com.fenvabex.libpromo.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.fenvabex.libpromo.IPackageChangeListener;
import com.fenvabex.libpromo.IPromoteMessageListener;
import com.fenvabex.libpromo.PromoteSDK;

import java.io.Serializable;

/**
 * Manage broadcast to send and receive broadcast.
 */
public final class LocalBroadcastReceiverManager {
    private static final LocalBroadcastReceiver RECEIVER = new LocalBroadcastReceiver();

    private static final LocalBroadcastReceiverManager INSTANCE = new LocalBroadcastReceiverManager();

    /**
     * Get the instance of receiver manager
     * @return Receiver manager
     */
    public static LocalBroadcastReceiverManager getInstance() {
        return INSTANCE;
    }

    /**
     * private constructor for singleton
     */
    private LocalBroadcastReceiverManager() {
    }

    /**
     * Imports the broadcast needed for the package
     * @param context Used to register broadcast to receive broadcast
     */
    public void registerLocalBroadcast(Context context) {
        IntentFilter filter = new IntentFilter();

        filter.addAction(LocalBroadcastReceiver.ACTION_PROMOTE);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");

        // Only senders that hold the signature permission (apps signed with the same key, and the
        // system) reach the receiver.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(RECEIVER, filter, LocalBroadcastReceiver.PERMISSION_PROMOTE, null, Context.RECEIVER_EXPORTED);
        }
        else {
            context.registerReceiver(RECEIVER, filter, LocalBroadcastReceiver.PERMISSION_PROMOTE, null);
        }
    }

    /**
     * unregister broadcast receiver
     * @param context Used to unregister broadcast
     */
    public void unregisterLocalBroadcast(Context context) {
        try {
            context.unregisterReceiver(RECEIVER);
        } catch (Exception e) {
        }
    }

    /**
     * Send a message to another app's
     * @param action Action of the broadcast, see more details in IPromoteMessageListener
     * @param data Data the broadcast will deliver
     */
    public void sendMessage(int action, Serializable data)
    {
        Intent intent = new Intent(LocalBroadcastReceiver.ACTION_PROMOTE);
        intent.setData(Uri.parse("package://"));
        intent.putExtra("action", action);
        intent.putExtra("data", data);

        try {
            PromoteSDK.getContext().sendBroadcast(intent, LocalBroadcastReceiver.PERMISSION_PROMOTE);
            if (PromoteSDK.isDebug()) {
                Log.d("PromoteAd", "send message success. ");
            }
        }
        catch (Exception e)
        {
        }

    }

    /**
     * 外部调用这个方法添加App包名改变广播监听类
     * @param listener The listener will added
     */
    public void addPackageChangeListener(IPackageChangeListener listener) {
        RECEIVER.addPackageChangeListener(listener);
    }

    public void removePackageChangeListener(IPackageChangeListener listener) {
        RECEIVER.removePackageChangeListener(listener);
    }

    public void addPromoteMessageListener(IPromoteMessageListener listener){
        RECEIVER.addPromoteMessageListener(listener);
    }

    public void removePromoteMessageListener(IPromoteMessageListener listener) {
        RECEIVER.removePromoteMessageListener(listener);
    }
}
