package measurement

/** Consent status. */
enum class ConsentStatus { UNINITIALIZED, POLICY, DENIED, GRANTED }
