package hydraulic.utils.error

/** An error caused by the user's input, whose message is meant to be shown to them as it is. */
open class UserError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        /** Throws a [UserError] with [message] unless [condition] holds. */
        fun verify(condition: Boolean, message: String) {
            if (!condition) throw UserError(message)
        }
    }
}
