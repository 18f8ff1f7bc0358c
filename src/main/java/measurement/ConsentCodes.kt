package measurement

object ConsentCodes {
    @JvmStatic
    fun fromChar(code: Char): zzim = when (code) {
        '+' -> zzim.POLICY
        '0' -> zzim.DENIED
        '1' -> zzim.GRANTED
        else -> zzim.UNINITIALIZED
    }
}
