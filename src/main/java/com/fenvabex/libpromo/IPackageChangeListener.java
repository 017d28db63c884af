package com.fenvabex.libpromo;

/**
 * Listener of app package changes. Listeners are kept by the receiver; no change is reported to
 * them yet.
 */
public interface IPackageChangeListener {
}
