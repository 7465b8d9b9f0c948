/*
 * Abstract integer source whose companion is itself a source. It forwards every nextInt to one
 * instance from Platforms, fetched once when the companion initialises.
 */
package random

import java.io.Serializable

abstract class RandomSource protected constructor() {

    abstract fun nextInt(): Int

    companion object DefaultRandomSource : RandomSource(), Serializable {

        private val source: RandomSource = platform.Platforms.implementations.getSource()

        override fun nextInt(): Int {
            return source.nextInt()
        }
    }
}
