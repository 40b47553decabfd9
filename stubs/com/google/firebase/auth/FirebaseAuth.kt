// Stand-in for Firebase Auth: the sign-in service is not rebuilt; the app sets currentUser, and a
// token is the signed-in user's own.
package com.google.firebase.auth

import appcore.AppInstance
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import internaluser.DefaultUser
import user.TokenResult
import java.util.concurrent.ConcurrentHashMap

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: DefaultUser? = null

    fun i(user: DefaultUser, forceRefresh: Boolean): Task<TokenResult> {
        val source = TaskCompletionSource<TokenResult>()
        source.setResult(TokenResult(user.idToken))
        return source.task
    }

    companion object {
        private val instances = ConcurrentHashMap<AppInstance, FirebaseAuth>()

        fun getInstance(app: AppInstance): FirebaseAuth = instances.getOrPut(app) { FirebaseAuth() }
    }
}
