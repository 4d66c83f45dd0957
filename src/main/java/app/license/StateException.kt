/*
 * Exception type that holds only a message and adds no state.
 */
package app.license

class StateException(msg: String) : Exception(msg)
