/*
 * Stand-in for the MSA OAID SDK, which no registry serves: hears the device's ids once they are read.
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {

    void onSupport(IdSupplier idSupplier);
}
