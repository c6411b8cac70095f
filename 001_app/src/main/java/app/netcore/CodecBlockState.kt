package app.netcore

/** The caller that never waits: set on a thread whose cloud calls must go out at once. */
class CodecBlockState : Validator {
    override fun validate(method: String) {
    }
}
