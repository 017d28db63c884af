/*
 * Picks a single device identifier by trying sources in a fixed fallback order: OAID, Google
 * advertising id, Google app set id, IMEI, Android ID, then a pseudo id. Each step is a message
 * handled on the main-looper handler, and a step that yields no usable id posts the next step's
 * message. The first accepted id is stored in auidInfo and passed to every registered callback.
 * setContext and setOptions must run before initUniqueId, because the handler reads the lateinit
 * context and provider fields.
 */
package com.fenvabex.auid

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.fenvabex.auid.bean.AuidInfo
import com.fenvabex.auid.bean.AuidType
import com.fenvabex.auid.idprovider.AndroidIdProvider
import com.fenvabex.auid.idprovider.GoogleAdIdProvider
import com.fenvabex.auid.idprovider.GoogleAppSetIdProvider
import com.fenvabex.auid.idprovider.ImeiIdProvider
import com.fenvabex.auid.idprovider.OaidProvider
import com.fenvabex.auid.idprovider.PseudoIdProvider
import com.fenvabex.auid.idprovider.ThirdPlatformIdProvider
import com.fenvabex.auid.idprovider.UniqueIdProvider
import com.fenvabex.auid.utils.AuidLog

object AuidManager {
    private const val WHAT_ID_FAILED = 1000
    private const val WHAT_OAID = 1001
    private const val WHAT_GOOGLE_AD_ID = 1002
    private const val WHAT_GOOGLE_APP_SET_ID = 1003
    private const val WHAT_IMEI = 1004
    private const val WHAT_ANDROID_ID = 1005
    @Deprecated("Open Id 被弃用")
    private const val WHAT_OPEN_ID = 1006
    private const val WHAT_PSEUDO_ID = 1007
    /**
     * Status that the asynchronous provider callbacks must report for their id to be accepted; any
     * other code moves on to the next source.
     */
    private const val CODE_SUCCESS = 200
    /**
     * context
     */
    private lateinit var context: Context

    /**
     * oaid provider
     */
    private lateinit var oaidProvider: OaidProvider

    /**
     * google id provider
     */
    private lateinit var googleIdProvider: GoogleAdIdProvider

    /**
     * google app set id provider
     */
    private lateinit var googleAppSetIdProvider: GoogleAppSetIdProvider

    /**
     * Imei id provider
     */
    private lateinit var imeiIdProvider: ImeiIdProvider

    /**
     * android id
     */
    private lateinit var androidIdProvider: AndroidIdProvider

    /**
     * pseudo id
     */
    private lateinit var pseudoIdProvider: PseudoIdProvider

    /**
     * Starts as an empty UNKNOWN placeholder, and isUniqueIdInitialized relies on the type leaving
     * UNKNOWN once a step succeeds.
     */
    private var auidInfo:AuidInfo = AuidInfo("", AuidType.UNKNOWN)

    /**
     * id init finish callback
     */
    private val callbackSet = mutableSetOf<Callback>()

    /**
     * Receives the chosen id once a pass of the fallback chain ends; callbacks added after that
     * are not called for results already delivered.
     */
    interface Callback {
        fun onIdFinish(idInfo: AuidInfo)
    }

    /**
     * Stores the result before notifying, so a callback that calls getUniqueIdInfo already sees
     * the new value.
     */
    private fun auidInitFinish(auidInfo: AuidInfo) {
        this.auidInfo = auidInfo
        callbackSet.forEach {
            it.onIdFinish(auidInfo)
        }
    }

    /**
     * Bound to the main looper; msg.what selects one step, and failures re-post to this same
     * handler so the steps run strictly one after another.
     */
    private val idHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                WHAT_OAID -> {
                    oaidProvider.getUniqueId(context, object : ThirdPlatformIdProvider.Callback {
                        override fun onIdFinish(code: Int, param: String?) {
                            // The id is accepted only with the success code and a value not
                            // starting with "00000000"; otherwise the Google advertising id step
                            // follows.
                            if (code == CODE_SUCCESS && !param!!.startsWith("00000000")) {
                                auidInitFinish(AuidInfo(param, AuidType.OAID))
                            } else {
                                sendMessage(Message().apply { what = WHAT_GOOGLE_AD_ID })
                            }
                        }
                    })
                }

                WHAT_GOOGLE_AD_ID -> {
                    googleIdProvider.getUniqueId(context, object : ThirdPlatformIdProvider.Callback {
                        override fun onIdFinish(code: Int, param: String?) {
                            // Unlike the OAID step, any value reported with the success code is
                            // accepted without checking its content.
                            if (code == CODE_SUCCESS) {
                                auidInitFinish(AuidInfo(param!!, AuidType.GOOGLE_AD_ID))
                            } else {
                                sendMessage(Message().apply { what = WHAT_GOOGLE_APP_SET_ID })
                            }
                        }
                    })
                }

                WHAT_GOOGLE_APP_SET_ID -> {
                    googleAppSetIdProvider.getUniqueId(
                        context,
                        object : ThirdPlatformIdProvider.Callback {
                            override fun onIdFinish(code: Int, param: String?) {
                                if (code == CODE_SUCCESS) {
                                    auidInitFinish(AuidInfo(param!!, AuidType.GOOGLE_APP_SET_ID))
                                } else {
                                    sendMessage(Message().apply { what = WHAT_IMEI })
                                }
                            }
                        })
                }

                WHAT_IMEI -> {
                    // Runs synchronously; a null result falls through the elvis operator to the
                    // Android ID step.
                    imeiIdProvider.getUniqueId(context)?.let {
                        auidInitFinish(AuidInfo(it, AuidType.IMEI))
                    } ?: sendMessage(Message().apply { what = WHAT_ANDROID_ID })
                }

                WHAT_ANDROID_ID -> {
                    androidIdProvider.getUniqueId(context)?.let {
                        auidInitFinish(AuidInfo(it, AuidType.ANDROID_ID))
                    } ?: sendMessage(Message().apply { what = WHAT_OPEN_ID })

                }

                // Open Id 废弃掉了
                WHAT_OPEN_ID -> {
                    // Only forwards to the pseudo id step, so the chain never stops here.
                    sendMessage(Message().apply { what = WHAT_PSEUDO_ID })
                }

                // Final step with no further fallback, so this pass always ends in auidInitFinish
                // here.
                WHAT_PSEUDO_ID -> {
                    auidInitFinish(
                        AuidInfo(
                            pseudoIdProvider.getUniqueId(context)!!,
                            AuidType.PSEUDO_ID
                        )
                    )
                }

                WHAT_ID_FAILED -> {
                    AuidLog.e("Init unique id failed.")
                }

                else -> {}
            }
        }
    }

    /**
     * Keeps the application context, so the singleton does not hold on to an Activity passed in.
     */
    fun setContext(context: Context): AuidManager {
        this.context = context.applicationContext
        return this
    }

    /**
     * Must be called before initUniqueId or getIdProvider; calling it again replaces every
     * provider, and the pseudo id provider takes no options.
     */
    fun setOptions(opt: Options): AuidManager {
        oaidProvider = OaidProvider(opt)
        googleIdProvider = GoogleAdIdProvider(opt)
        googleAppSetIdProvider = GoogleAppSetIdProvider(opt)
        imeiIdProvider = ImeiIdProvider(opt)
        androidIdProvider = AndroidIdProvider(opt)
        pseudoIdProvider = PseudoIdProvider()
        return this
    }

    /**
     * Callbacks live in a set, so registering the same instance twice still notifies it once per
     * result.
     */
    fun setCallback(callback: Callback) : AuidManager {
        if (!callbackSet.contains(callback)) {
            callbackSet.add(callback)
        }
        return this
    }

    /**
     * Returns at once; the result arrives later through the callbacks, and each call starts a new
     * pass that notifies callbacks again.
     */
    fun initUniqueId() {
        idHandler.sendMessage(Message().apply { what = WHAT_OAID })
    }

    fun isUniqueIdInitialized(): Boolean {
        return auidInfo.type != AuidType.UNKNOWN
    }

    fun getUniqueIdInfo(): AuidInfo {
        return auidInfo
    }

    @Deprecated("弃用")
    fun addIdInitFinishCallback(callback: Callback) {
        if (!callbackSet.contains(callback)) {
            callbackSet.add(callback)
        }
    }

    /**
     * Clears callbacks and queued steps, but a provider callback already in flight can still post
     * a later step or store a result.
     */
    fun release() {
        callbackSet.clear()
        idHandler.removeCallbacksAndMessages(null)
    }

    /**
     * The cast is unchecked, so the caller must request a T matching the given type or face a
     * ClassCastException where the result is used; UNKNOWN has no provider and throws.
     */
    fun <T : UniqueIdProvider> getIdProvider(type: AuidType): T {
        return when (type) {
            AuidType.IMEI -> imeiIdProvider
            AuidType.ANDROID_ID -> androidIdProvider
            AuidType.OAID -> oaidProvider
            AuidType.GOOGLE_AD_ID -> googleIdProvider
            AuidType.GOOGLE_APP_SET_ID -> googleAppSetIdProvider
            AuidType.PSEUDO_ID -> pseudoIdProvider
            AuidType.UNKNOWN -> {
                throw IllegalArgumentException("非法参数类型 ${type.name}")
            }
        } as T
    }
}
