/*
 * Draws numbers from the Random held in its ThreadLocalStorage instance.
 */
package random

import java.util.Random

class ThreadLocalRandomSource : BaseRandomSource() {
    private val randomStorage = ThreadLocalStorage()
    override fun getRandom(): Random {
        return randomStorage.get()
    }

}
