/*
 * Exposes a LiveData as Compose State. The state is seeded with the current value when the
 * LiveData is initialized, or with initial otherwise. An observer registered with the current
 * lifecycle owner copies each later value in. It is removed when the composition leaves, or when
 * the LiveData or owner changes.
 */
package app.ui.livedata

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Observes this LiveData as Compose state, starting from [initial] until it has a value.
 */
@Composable
fun <R, T : R> LiveData<T>.observeAsState(initial: R): State<R> {
    val lifecycleOwner = LocalLifecycleOwner.current
    @Suppress("UNCHECKED_CAST")
    val state = remember { mutableStateOf(if (isInitialized) value as T else initial) }

    DisposableEffect(this, lifecycleOwner) {
        val observer = Observer<T> { value -> state.value = value }

        observe(lifecycleOwner, observer)

        onDispose {
            removeObserver(observer)
        }
    }

    return state
}
