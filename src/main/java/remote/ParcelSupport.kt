package remote

object ParcelSupport {
    /** Parcelable write flags: none. */
    @JvmField
    val flags = 0
}
