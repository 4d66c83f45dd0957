/*
 * Passes string messages between components of one process through LocalBroadcastManager, always
 * on one fixed action with the text in the "message" extra. Callers register a MessageReceiver
 * that wraps a callback, then send with sendMessage, and must unregister that same receiver
 * instance when they are done.
 */
package app.license

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager

object LocalBroadcasts {
    private fun getManager(context: Context) = LocalBroadcastManager.getInstance(context)

    private fun sendLocalBroadcast(context: Context, message: String) {
        getManager(context)
            .sendBroadcast(
                Intent("local_message_broadcast")
                    .putExtra("message", message)
            )
    }

    fun register(
        context: Context,
        receiver: BroadcastReceiver,
    ) {
        getManager(context)
            .registerReceiver(
                receiver,
                IntentFilter("local_message_broadcast")
            )
    }

    // sends the broadcast on the UI thread
    fun sendMessage(context: Context, message: String) {
        // The send is posted for later on the main thread, so this may be called from any thread.
        Handler(Looper.getMainLooper()).post { sendLocalBroadcast(context, message) }
    }

    fun unregister(context: Context, receiver: BroadcastReceiver) {
        getManager(context).unregisterReceiver(receiver)
    }

    class MessageReceiver(private val onMessageReceive: (message: String) -> Unit) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("local_message_broadcast" == intent.getAction()) {
                // A missing extra becomes an empty string, so the callback never receives null.
                onMessageReceive(intent.getStringExtra("message").orEmpty())
            }
        }
    }
}
