/*
 * Rebuilds TransportContext values from transport_contexts rows in cursor order, skipping the _id
 * column. The stored priority int goes back through PriorityMapping, and the Base64 extras are
 * decoded.
 */
package eventstore

import android.database.Cursor
import android.util.Base64
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.util.PriorityMapping

/** Turns each transport_contexts row (_id, backend_name, priority, extras) into a TransportContext. */
class TransportContextReader : DatabaseFunction {
    override fun apply(input: Any?): Any? {
        val cursor = input as Cursor
        val contexts = ArrayList<TransportContext>()
        while (cursor.moveToNext()) {
            // A NULL extras column stays null instead of being decoded.
            contexts.add(
                TransportContext.builder()
                    .setBackendName(cursor.getString(1))
                    .setPriority(PriorityMapping.valueOf(cursor.getInt(2)))
                    .setExtras(cursor.getString(3)?.let { Base64.decode(it, Base64.DEFAULT) })
                    .build()
            )
        }
        return contexts
    }
}
