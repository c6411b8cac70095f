package app.status

/** The wifi MAC check's result: 0 ok, 1 the MAC can't be read, 2 it was fixed (msg says how). */
data class MacStatus(@JvmField val code: Int, @JvmField val msg: String) {
    companion object {
        @JvmField
        val OK = MacStatus(0, "")
    }
}
