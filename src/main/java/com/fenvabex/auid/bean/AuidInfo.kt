package com.fenvabex.auid.bean

/**
 * A resolved unique id and the source it came from.
 */
data class AuidInfo(val id: String, val type: AuidType)
