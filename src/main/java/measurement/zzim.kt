package measurement

/** Consent status. */
enum class zzim { UNINITIALIZED, POLICY, DENIED, GRANTED }
