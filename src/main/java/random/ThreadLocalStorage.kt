/*
 * initialValue runs on each thread's first get, creating that thread's Random.
 */
package random

import java.util.Random

/**
 * Gives each thread its own generator.
 */
class ThreadLocalStorage : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}
