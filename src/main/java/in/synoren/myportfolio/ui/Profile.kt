/*
 * Immutable portfolio identity; Serializable so MainState.saver can store it.
 */
package `in`.synoren.myportfolio.ui

import java.io.Serializable

data class Profile(
    val id: Long,
    val name: String,
    val uuid: String
) : Serializable {
    companion object {
        fun empty() = Profile(-1, "", "")
    }
}
