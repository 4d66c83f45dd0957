/*
 * Adapts Kotlin random generation to ThreadLocalRandom, looking up the calling thread's instance
 * on every access.
 */
package random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import kotlin.random.AbstractPlatformRandom

internal class ThreadLocalRandomProvider : AbstractPlatformRandom() {

    override val impl: Random
        get() = ThreadLocalRandom.current()
}
