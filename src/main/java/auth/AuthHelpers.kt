/*
 * Finds the current user of the app an AppReference names; an unregistered name makes
 * AppInstance.getInstance throw IllegalStateException.
 */
package auth

import appcore.AppInstance
import com.google.firebase.auth.FirebaseAuth
import internaluser.DefaultUser

class AppReference(val appName: String)

interface ResultCallback {
    fun success(result: Any?)

    fun error(error: Throwable)
}

object AuthHelpers {
    fun getCurrentUser(ref: AppReference): DefaultUser? =
        FirebaseAuth.getInstance(AppInstance.getInstance(ref.appName)).currentUser
}
