package d2

class f_2 : Function2<Long, SemaphoreSegment, SemaphoreSegment> {
    companion object {
        @JvmField
        val a = f_2()
    }

    override operator fun invoke(
        id: Long,
        prev: SemaphoreSegment
    ): SemaphoreSegment {
        return SemaphoreSegment(id, prev, 0)
    }
}
