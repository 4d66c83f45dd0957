/*
 * Lets any BackgroundTasks value fetch a ProviderInstance by delegating to
 * ProviderInstance.getInstance().
 */
package app.instance

fun BackgroundTasks.getInstance(): ProviderInstance =
    ProviderInstance.getInstance()
