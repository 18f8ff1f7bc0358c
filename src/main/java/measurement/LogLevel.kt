package measurement

/** Log levels of the measurement logger. */
enum class LogLevel { DEBUG, ERROR, INFO, VERBOSE, WARN }
