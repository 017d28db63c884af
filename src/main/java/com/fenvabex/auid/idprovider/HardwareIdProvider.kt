package com.fenvabex.auid.idprovider

//此类型的id为同步获取，直接返回结果
abstract class HardwareIdProvider : UniqueIdProvider
