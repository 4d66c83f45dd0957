/*
 * Shows the main preferences layout with a toolbar and an up button. While the activity is
 * started, it also shows local broadcast messages in a long snackbar.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.os.Bundle
import android.view.View
import app.license.LocalBroadcasts
import app.resources.Ids
import app.resources.Layouts
import app.resources.MyActivity
import com.google.android.material.snackbar.Snackbar

class MainPreferencesActivity : MyActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Layouts.activityMainPreferences)
        setSupportActionBar(findViewById(Ids.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    // Shows received broadcast messages in a snackbar while the activity is started.
    private val messageReceiver = LocalBroadcasts.MessageReceiver { message ->
        Snackbar.make(
            findViewById<View>(Ids.snackbarContainer)!!,
            message,
            Snackbar.LENGTH_LONG
        ).show()
    }

    override fun onStart() {
        super.onStart()
        // The receiver is registered in onStart and removed in onStop. Messages arriving while the
        // activity is stopped are therefore not shown, and the receiver is not left registered.
        LocalBroadcasts.register(this, messageReceiver)
    }

    override fun onStop() {
        LocalBroadcasts.unregister(this, messageReceiver)
        super.onStop()
    }
}
