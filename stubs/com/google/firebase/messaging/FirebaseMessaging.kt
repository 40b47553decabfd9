// Stand-in for Firebase Cloud Messaging: only its auto-init setting.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    val e = AutoInit()

    fun i(enabled: Boolean) {
        e.enabled = enabled
    }

    class AutoInit {
        @Volatile
        internal var enabled = true

        fun e(): Boolean = enabled
    }

    companion object {
        private val instance = FirebaseMessaging()

        fun c(): FirebaseMessaging = instance
    }
}
