// Stand-in for Firebase Analytics: keeps the user id; nothing is sent.
package com.google.firebase.analytics

class FirebaseAnalytics {
    val a = Measurement()

    class Measurement {
        @Volatile
        var userId: String? = null
            private set

        fun zzO(id: String?) {
            userId = id
        }
    }
}
