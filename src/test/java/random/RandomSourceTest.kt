/*
 * Checks that RandomSource, random.ThreadLocalRandomSource and app.random.ThreadLocalRandomSource
 * all vary, and that the thread-local one gives each thread its own generator.
 */
package random

import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.concurrent.thread

class RandomSourceTest {
    /**
     * Passes when eight draws include at least two distinct values.
     */
    private fun varies(source: RandomSource) = assertTrue((1..8).map { source.nextInt() }.toSet().size > 1)

    @Test
    fun eachSourceGivesNumbers() {
        varies(RandomSource)
        varies(ThreadLocalRandomSource())
        varies(app.random.ThreadLocalRandomSource())
    }

    @Test
    fun threadLocalSourceKeepsOneGeneratorPerThread() {
        val source = ThreadLocalRandomSource()
        val mine = source.getRandom()
        assertSame(mine, source.getRandom())
        var other: java.util.Random? = null
        // join ensures other is set and visible before the comparison.
        thread { other = source.getRandom() }.join()
        assertNotSame(mine, other)
    }
}
