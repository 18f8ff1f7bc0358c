package app.handlers

import android.content.DialogInterface
import android.view.View

import com.quadetec.photolocationapp.MainActivity

class PermissionDeniedClickListener(
    val activity: MainActivity
) : DialogInterface.OnClickListener {
    override fun onClick(
        p1: DialogInterface?,
        p2: Int
    ) {
        val activity1 = this.activity
        // p1 must be non-null. The dialog closes before the error layout appears.
        p1!!.dismiss()
        activity1.errorLayout!!.setVisibility(View.VISIBLE)
    }
}
