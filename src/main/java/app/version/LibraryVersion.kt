/*
 * Holds one constant field and bases ordering, equality and hash on it alone, so every instance is
 * equal to every other.
 */
package app.version

class LibraryVersion : Comparable<LibraryVersion> {
    val bufferSize = 128 * 1024
    
    override fun compareTo(other: LibraryVersion): Int {
        // Both sides hold 131072, so the difference is always 0.
        return this.bufferSize - other.bufferSize
    }
    
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LibraryVersion) return false
        return this.bufferSize == other.bufferSize
    }
    
    override fun hashCode(): Int {
        return bufferSize
    }

    override fun toString(): String {
        return "2.0.0"
    }

    companion object {
        val DEFAULT = LibraryVersion()
    }
}
