/*
 * Lists the sources a resolved id can name; UNKNOWN has no provider.
 */
package com.fenvabex.auid.bean

enum class AuidType {
    UNKNOWN,
    OAID,
    GOOGLE_AD_ID,
    GOOGLE_APP_SET_ID,
    IMEI,
    ANDROID_ID,
    PSEUDO_ID
}
