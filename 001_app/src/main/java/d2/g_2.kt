package d2

class g_2(
    @JvmField val f: i_2,
) : Function1<Throwable, Unit> {

    override operator fun invoke(cause: Throwable) {
        this.f.b()
    }
}
