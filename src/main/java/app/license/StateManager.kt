/*
 * Keeps per-id active flags and returns the shared state to Idle once none stays active.
 * markActive cancels the ten-second countdown, while deactivate and remove restart it once no flag
 * is true. Turning isEnabled off forces Idle at once.
 */
package app.license

import android.os.CountDownTimer
import android.util.SparseBooleanArray

object StateManager {
    private var counter = 0

    private val pending = SparseBooleanArray()

    // Falls back to Idle once nothing has been active for ten seconds
    private val idleTimer = object : CountDownTimer(10 * 1000L, 10 * 1000L) {
        override fun onTick(millisUntilFinished: Long) {}

        override fun onFinish() {
            state = State.Idle
        }
    }

    var isEnabled: Boolean = false
        set(value) {
            field = value
            if (!field) state = State.Idle
        }

    @Volatile
    var state: State = State.Idle

    fun activate(pId: Int) {
        markActive(pId)
    }

    /**
     * Pre-increments, so the first id handed out is 1.
     */
    fun nextId() = ++counter

    fun remove(pId: Int) {
        pending.delete(pId)
        // When indexOfValue(true) is -1, no id remains active, so the countdown starts afresh.
        if (pending.indexOfValue(true) == -1) idleTimer.start()
    }

    fun deactivate(pId: Int) {
        pending.put(pId, false)
        if (pending.indexOfValue(true) == -1) idleTimer.start()
    }

    fun markActive(pId: Int) {
        pending.put(pId, true)
        idleTimer.cancel()
    }

    enum class State { Idle, InProcess, Success }
}
