package sdk

open class SdkException(message: String?) : RuntimeException(message)

// Carries the service's error; its message is the error's message.
class SdkServiceException(val error: RequestError) : SdkException(error.errorMessage())

class RequestError(val type: String?, private val message: String?, val code: Int) {
    fun errorMessage(): String? = message
}
