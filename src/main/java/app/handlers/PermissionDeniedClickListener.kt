package app.handlers

import android.content.DialogInterface
import android.view.View

import com.quadetec.photolocationapp.MainActivity

class PermissionDeniedClickListener(
    val activity: MainActivity
) : DialogInterface.OnClickListener {
    override fun onClick(
        dialog: DialogInterface?,
        which: Int
    ) {
        // dialog must be non-null. The dialog closes before the error layout appears.
        dialog!!.dismiss()
        activity.errorLayout.setVisibility(View.VISIBLE)
    }
}
