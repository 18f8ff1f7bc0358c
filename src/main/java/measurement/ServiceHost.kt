package measurement

/** The measurement service host; the caller supplies it. */
interface ServiceHost
