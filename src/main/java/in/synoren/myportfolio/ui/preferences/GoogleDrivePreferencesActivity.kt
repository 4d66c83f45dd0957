/*
 * Shows the Google Drive preferences layout, with its toolbar set as the action bar and an up
 * button enabled.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.os.Bundle
import app.resources.Ids
import app.resources.Layouts
import app.resources.MyActivity

class GoogleDrivePreferencesActivity : MyActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Layouts.activityGoogleDrivePreferences)
        setSupportActionBar(findViewById(Ids.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
}
