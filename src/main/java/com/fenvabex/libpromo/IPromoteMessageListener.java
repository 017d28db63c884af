package com.fenvabex.libpromo;

import java.io.Serializable;

/**
 * Hears the messages that apps send with LocalBroadcastReceiverManager.sendMessage.
 */
public interface IPromoteMessageListener {

    void onReceived(int action, Serializable data);
}
