package com.fenvabex.libpromo;

/**
 * Listener of app package changes: told when a package is installed or removed.
 */
public interface IPackageChangeListener {

    /**
     * @param action      Intent.ACTION_PACKAGE_ADDED or Intent.ACTION_PACKAGE_REMOVED
     * @param packageName the package that was installed or removed
     */
    void onPackageChanged(String action, String packageName);
}
