package d2

class b_2(
    @JvmField val g: d_2,
    @JvmField val h: c_2,
    @JvmField val f: Int,
) : Function1<Throwable, Unit> {
    @Suppress("IMPLICIT_CAST_TO_ANY")
    override fun invoke(cause: Throwable) {
        if (f == 0) {
            g.e(null)
        } else {
            // Clear the field held through d_2.h before calling e
            d_2.h.set(g, null)
            g.e(null)
        }
    }
}
