package random

import java.util.Random

public abstract class BaseRandomSource public constructor() : RandomSource() {
    public abstract fun getRandom(): Random

    public override fun nextInt(): Int {
        return getRandom().nextInt()
    }
}
