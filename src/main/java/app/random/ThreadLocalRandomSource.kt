/*
 * Supplies each calling thread its own ThreadLocalRandom as the random source.
 */
package app.random

import random.BaseRandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : BaseRandomSource() {
    override fun getRandom(): Random = ThreadLocalRandom.current()
}
