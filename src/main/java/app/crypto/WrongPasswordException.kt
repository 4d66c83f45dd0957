package app.crypto

import java.io.IOException

/** The password given does not open the encrypted document. */
class WrongPasswordException(cause: Throwable? = null) : IOException("Wrong password", cause)
