/*
 * Holds the switches for each id source, built through Builder with every flag false unless
 * enabled. AuidManager.setOptions hands one instance to each provider.
 */
package com.fenvabex.auid

/**
 * The private constructor means instances come only from Builder.build, which copies the flags, so
 * later builder changes do not affect an already built Options.
 */
class Options  private constructor(builder: Builder) {

    val enableIMEI: Boolean = builder.enableIMEI

    val enableOAID: Boolean = builder.enableOAID

    val enableGoogleID: Boolean = builder.enableGoogleID

    val enableGoogleSetID: Boolean = builder.enableGoogleSetID

    val enableAndroidID: Boolean = builder.enableAndroidID

    class Builder {
        /**
         * Internal so only this module reads the raw builder state; the chained setters are the
         * public way to change it.
         */
        internal var enableIMEI: Boolean = false

        internal var enableOAID: Boolean = false

        internal var enableGoogleID: Boolean = false

        internal var enableGoogleSetID: Boolean = false

        internal var enableAndroidID: Boolean = false


        fun enableIMEI(enable: Boolean): Builder {
            enableIMEI = enable
            return this
        }

        fun enableOAID(enable: Boolean): Builder {
            enableOAID = enable
            return this
        }

        fun enableGoogleID(enable: Boolean): Builder {
            enableGoogleID = enable
            return this
        }

        fun enableGoogleSetID(enable: Boolean): Builder {
            enableGoogleSetID = enable
            return this
        }

        fun enableAndroidID(enable: Boolean): Builder {
            enableAndroidID = enable
            return this
        }

        fun build(): Options {
            return Options(this)
        }
    }
}
