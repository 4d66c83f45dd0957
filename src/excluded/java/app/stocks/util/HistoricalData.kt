/*
 * Gives Instances an extension returning the Store from Store.getInstance().
 */
package app.stocks.util

import app.instance.Store

fun Instances.getStore(): Store =
    Store.getInstance()
