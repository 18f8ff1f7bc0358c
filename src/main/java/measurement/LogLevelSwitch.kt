package measurement

object LogLevelSwitch {
    /** Case number of each level: DEBUG 1, ERROR 2, WARN 3, VERBOSE 4, INFO 0 (the default case). */
    @JvmField
    val `$SwitchMap$com$google$android$gms$internal$measurement$zzs` = IntArray(zzs.values().size).also {
        it[zzs.DEBUG.ordinal] = 1
        it[zzs.ERROR.ordinal] = 2
        it[zzs.WARN.ordinal] = 3
        it[zzs.VERBOSE.ordinal] = 4
    }
}
