/*
 * Each getSource call on the shared Implementations builds a new ThreadLocalRandomSource.
 */
package platform

import random.RandomSource

object Platforms {
    val implementations = Implementations()

    class Implementations {
        fun getSource(): RandomSource = app.random.ThreadLocalRandomSource()
    }
}
