// Stand-in for Firebase Cloud Messaging: only its auto-init setting.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    val autoInit = AutoInit()

    fun setAutoInitEnabled(enabled: Boolean) {
        // Only kept in memory here, unlike Firebase, which persists the setting.
        autoInit.enabled = enabled
    }

    class AutoInit {
        @Volatile
        internal var enabled = true

        fun isEnabled(): Boolean = enabled
    }

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance(): FirebaseMessaging = instance
    }
}
