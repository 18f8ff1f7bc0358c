package measurement

/** Log levels of the measurement logger. */
enum class zzs { DEBUG, ERROR, INFO, VERBOSE, WARN }
