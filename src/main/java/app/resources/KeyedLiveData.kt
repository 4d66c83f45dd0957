package app.resources

import androidx.lifecycle.LiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * LiveData whose value loader computes for a key: each load(key) runs the loader off the main
 * thread in scope and publishes its result, cancelling a load still running for an earlier key.
 */
class KeyedLiveData<K, T>(private val scope: CoroutineScope, private val loader: (K) -> T) : LiveData<T>() {
    private var job: Job? = null

    fun load(key: K) {
        job?.cancel()
        job = scope.launch { value = withContext(Dispatchers.IO) { loader(key) } }
    }
}
