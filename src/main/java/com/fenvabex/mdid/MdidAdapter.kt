/*
 * Gets the device OAID through `MdidSdkHelper`. `init` posts the package name to a remote endpoint
 * and reads a certificate text from the JSON reply. `initCert` registers that certificate once and
 * then starts the SDK, whose supplier callback caches `oaid` and reports it. While a request is in
 * flight, `isInitialized` makes overlapping `init` calls return. Both network outcomes clear it,
 * so a later call can retry. Once an OAID is cached, later calls return it at once. Errors reach
 * `Callback.onError` either as SDK result codes from `ErrorCode` or as the small negative local
 * codes -1, -2 and -3.
 */
package com.fenvabex.mdid

import android.content.Context
import android.util.Log

import com.bun.miitmdid.core.MdidSdkHelper
import com.fenvabex.network.callback.StringCallback
import com.fenvabex.network.http.HttpRequest
import com.fenvabex.network.http.HttpUtils

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

object MdidAdapter {
    private const val TAG = "WJUtils##MdidAdapter"

    /**
     * Set to true only when `InitCert` returns true. After that, later calls skip certificate
     * registration.
     */
    private var isCertInit = false
    /**
     * Last value returned by `InitSdk`, checked against `ErrorCode`. If `InitSdk` throws, it keeps
     * its previous value.
     */
    private var code = 0

    private val isSDKLogOn = true

    /**
     * Written only inside the SDK callback, and only when the supplier reports support.
     */
    var oaid = ""
        private set

    /**
     * Atomic so that only one caller wins the `compareAndSet` and starts the certificate request.
     */
    private val isInitialized = AtomicBoolean(false)

    fun initLib() {
        // `System.loadLibrary` throws `UnsatisfiedLinkError` if the native library cannot be
        // found.
        System.loadLibrary("msaoaidsec")
    }

    private fun initCert(
        context: Context,
        callback: Callback? = null,
        pemContent: String
    ) {

        if (!isCertInit) {
            // `runCatching` keeps an exception from `InitCert` away from the caller. In that case
            // `isCertInit` stays false.
            val result = runCatching {
                isCertInit = MdidSdkHelper.InitCert(context, pemContent)
            }
            Log.w(TAG, "runCatching InitCert:$result")

            // A failed certificate is reported, but SDK initialisation is still attempted below.
            if (!isCertInit) {
                Log.w(TAG, "get oaid: cert init failed")
                callback?.onError(ErrorCode.INIT_ERROR_CERT_NOT_FOUND)
            }
        }
        val result = runCatching {
            // The supplier lambda reports -1 for a null supplier and -2 for an unsupported device.
            // A supported supplier caches its oaid before calling `onSupport`.
            code =
                MdidSdkHelper.InitSdk(context, isSDKLogOn) { idSupplier ->
                    if (idSupplier == null) {
                        callback?.onError(-1)
                    } else if (idSupplier.isSupported) {
                        oaid = idSupplier.oaid
                        callback?.onSupport(idSupplier.oaid)
                    } else {
                        callback?.onError(-2)
                    }
                }
        }
        Log.w(TAG, "runCatching InitSdk:$result")

        // For example, if `InitSdk` returns `INIT_ERROR_DEVICE_NOSUPPORT`, `onError` receives that
        // code. `INIT_ERROR_RESULT_OK` is only logged, and unlisted codes are ignored.
        when (code) {
            ErrorCode.INIT_ERROR_RESULT_OK -> Log.d(TAG, "result ok: $code")
            ErrorCode.INIT_HELPER_CALL_ERROR,
            ErrorCode.INIT_ERROR_DEVICE_NOSUPPORT, ErrorCode.INIT_ERROR_LOAD_CONFIGFILE,
            ErrorCode.INIT_ERROR_CERT_NOT_FOUND, ErrorCode.INIT_ERROR_CERT_ERROR -> {
                callback?.onError(code)
            }
            else -> {

            }
        }
    }

    private fun loadPemFromAssetFile(
        context: Context,
        assetFileName: String?
    ): String {
        return try {
            val assetManager = context.assets
            val inputStream = assetManager.open(assetFileName!!)
            val bf = BufferedReader(InputStreamReader(inputStream))
            val sb = StringBuilder()
            var line: String?
            while (bf.readLine().also { line = it } != null) {
                sb.append(line).append('\n')
            }
            sb.toString()
        } catch (e: IOException) {
            Log.e(TAG, "loadPemFromAssetFile failed")
            ""
        }
    }

    fun init(context: Context, callback: Callback? = null) {
        // A cached OAID is answered at once, with no network call.
        if (oaid.isNotEmpty()) {
            callback?.onSupport(oaid)
            return
        }
        // Fast exit while a request is pending. The `compareAndSet` below settles the race between
        // threads that both pass this check.
        if (isInitialized.get()) {
            return
        }
        if (isInitialized.compareAndSet(false, true)) {
            val result = runCatching {
                // The request body is the JSON object {"bundleId": packageName}.
                val json = JSONObject()
                json.put("bundleId", context.packageName)
                val requestBody = HttpRequest.ClientBuilder()
                    .addBodyParams(json.toString())
                    .build()
                HttpUtils.getInstance()
                    .post("", "https://certapi.vendor.example/cert-api/oaid-cert", requestBody,
                        object : StringCallback() {
                            override fun onSuccess(response: String?) {
                                // Cleared first, so a later `init` can start a new request.
                                isInitialized.set(false)
                                Log.d(TAG, "Get Cert Pem onSuccess$response")
                                (response?.let {
                                    JSONObject(it)
                                }?.getJSONObject("data"))?.let {
                                    initCert(
                                        context,
                                        callback,
                                        it.getString("certContent") ?: ""
                                    )
                                }
                            }

                            override fun onFailure(t: Throwable?) {
                                isInitialized.set(false)
                                Log.e(TAG, "Get Cert Pem onFailure:${t}")
                                // -3 marks a failed certificate request.
                                callback?.onError(-3)
                            }
                        })
            }
            Log.d(TAG, "Mdid init result:$result")
        }
    }

    /**
     * SDK result codes, compared against the value `InitSdk` returns.
     */
    internal object ErrorCode {
        internal const val INIT_HELPER_CALL_ERROR = 1008615
        internal const val INIT_ERROR_CERT_NOT_FOUND = 1008616
        internal const val INIT_ERROR_DEVICE_NOSUPPORT = 1008611
        internal const val INIT_ERROR_LOAD_CONFIGFILE = 1008612
        internal const val INIT_ERROR_CERT_ERROR = 1008613
        internal const val INIT_ERROR_RESULT_OK = 1008610
    }


    /**
     * `onError` receives either a code from `ErrorCode` or one of the local codes -1, -2 or -3.
     */
    interface Callback {
        fun onSupport(oaid: String)
        fun onError(errorCode: Int)
    }
}
