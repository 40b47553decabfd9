/*
 * Declares two login result handlers: one finishes with a bundle or an SdkException, and the other
 * splits into success or an error's type, message and code.
 */
package login

import android.os.Bundle
import sdk.SdkException

class LoginRequest

interface LoginResultHandler {
    fun processResult(request: LoginRequest, bundle: Bundle)

    fun finishWithResult(request: LoginRequest, bundle: Bundle?, error: SdkException?)
}

interface LoginResponseHandler {
    fun processResult(request: LoginRequest, bundle: Bundle)

    fun onSuccess(request: LoginRequest, bundle: Bundle)

    fun onError(request: LoginRequest, type: String?, message: String?, code: String?)
}
