package `in`.synoren.myportfolio.importcsv

import android.os.Bundle
import app.fileimport.PickFileFragment
import app.resources.Ids
import app.resources.Layouts
import app.resources.MyActivity

/**
 * Settings' CSV import (request 207): pick a file, map its columns and names, then the summary's
 * export returns the backup file that it wrote as this activity's result.
 */
class ImportCsvActivity : MyActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Layouts.importCsvActivity)
        setSupportActionBar(findViewById(Ids.toolbar))
        // The wizard's screens come back with the activity when it is recreated.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(Ids.fragmentContainer, PickFileFragment()).commit()
        }
    }
}
