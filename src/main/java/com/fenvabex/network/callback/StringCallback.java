package com.fenvabex.network.callback;

/**
 * Result of a request whose answer is read as text. Both methods are called on the main thread.
 */
public abstract class StringCallback {

    public abstract void onSuccess(String response);

    public abstract void onFailure(Throwable t);
}
