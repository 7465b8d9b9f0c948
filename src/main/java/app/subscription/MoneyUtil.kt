/*
 * Rounds through BigDecimal.valueOf, which uses the double's shortest decimal text, so 2.675 at 2
 * places gives 2.68.
 */
package app.subscription

import java.math.BigDecimal
import java.math.RoundingMode

object MoneyUtil {
    /** Rounds [value] half up to [places] decimals. */
    fun round(value: Double, places: Int): Double =
        BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).toDouble()
}
