/*
 * Handles taps in the booking screen's side bar and acts only on the first and last rows. Row 0
 * opens LoginActivity for a result under bookingRequestCode, and the last row opens the splash
 * screen built by AppHelper. Both mark the new screen as having a previous activity, and every
 * other row does nothing.
 */
package ui.booking

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import com.ut.dr.wai.R
import com.ut.dr.wai.ui.login.LoginActivity
import com.ut.dr.wai.ui.main.BookingSiteActivity
import app.support.AppHelper

class BookingSideBarClickListener(val activity: BookingSiteActivity) : AdapterView.OnItemClickListener {
    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
        // The row count comes from the side bar adapter. This requires the list adapter to be
        // ContactAdapter.
        val itemCount: Int = (activity.findViewById<ListView>(R.id.BookingLstContent).adapter as BookingSiteActivity.ContactAdapter).count

        if (i == 0) {
            val intent: Intent = Intent(activity, LoginActivity::class.java)
            intent.putExtra(activity.resources.getString(R.string.intentExtraHasPrevActivity), true)
            activity.startActivityForResult(intent, activity.bookingRequestCode)
        } else if (i == itemCount - 1) {
            val intent: Intent = AppHelper.buildSplashIntent(activity, activity.fileController, activity.resources.getString(R.string.appSetting_main_splash_ui), null)
            intent.putExtra(activity.resources.getString(R.string.intentExtraHasPrevActivity), true)
            activity.startActivity(intent)
        }
    }
}
