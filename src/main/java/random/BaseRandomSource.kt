/*
 * Supplies nextInt from whatever Random the subclass returns on each call.
 */
package random

import java.util.Random

abstract class BaseRandomSource : RandomSource() {
    abstract fun getRandom(): Random

    override fun nextInt(): Int {
        return getRandom().nextInt()
    }
}
