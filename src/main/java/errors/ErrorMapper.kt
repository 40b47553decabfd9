package errors

import java.util.concurrent.ExecutionException

class AuthError(val code: String, message: String?) : Exception(message)

object ErrorMapper {
    fun noCurrentUser() = AuthError("NO_CURRENT_USER", "No user currently signed in.")

    // Tasks.await wraps the task's own exception in an ExecutionException.
    fun fromException(e: Exception) = AuthError("UNKNOWN", ((e as? ExecutionException)?.cause ?: e).message)
}
