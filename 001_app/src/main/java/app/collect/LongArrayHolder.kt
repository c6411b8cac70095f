package app.collect

/**
 * A growable buffer of long ids: ids holds them, count is how many slots are filled. The kind
 * only tells the users apart (the camera report writer uses 5).
 */
class LongArrayHolder(unused: Char, @JvmField val kind: Int) {
    @JvmField
    var ids: LongArray = LongArray(0)

    @JvmField
    var count: Int = 0
}
