package d2

class h_2 : Function2<Long, SemaphoreSegment, SemaphoreSegment> {
    companion object {
        @JvmField
        val a = h_2()
    }

    override operator fun invoke(
        id: Long,
        prev: SemaphoreSegment
    ): SemaphoreSegment {
        return SemaphoreSegment(id, prev, 0)
    }
}
