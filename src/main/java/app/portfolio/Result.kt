package app.portfolio

/**
 * A small success/failure result with a message.
 * On success, message indicates a success message.
 * On failure, message indicates a description of what went wrong.
 */
class Result {
    companion object {
        private val SUCCESS = Result(true, "Success")
        private val FAILURE = Result(false, "Error")

        /**
         * An empty message returns a shared instance, so message is never empty: failure() reads
         * "Error", success() reads "Success".
         */
        fun failure(message: String = ""): Result = if (message.isEmpty()) FAILURE else Result(false, message)

        fun success(message: String = ""): Result = if (message.isEmpty()) SUCCESS else Result(true, message)
    }

    val isSuccess: Boolean
    val message: String

    private constructor(isSuccess: Boolean, message: String) {
        this.isSuccess = isSuccess
        this.message = message
    }
}
