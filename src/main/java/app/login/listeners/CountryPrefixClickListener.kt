/*
 * Handles a tap in the login screen's country-code list. The list's Int tag says which phone field
 * the list was opened for, and the tapped position is stored as that field's index and shown,
 * formatted, in its prefix label before the list is hidden.
 */
package app.login.listeners

import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.ut.dr.wai.R
import com.ut.dr.wai.ui.login.LoginActivity

class CountryPrefixClickListener(val activity: LoginActivity) : AdapterView.OnItemClickListener {
    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
        val type: Int = activity.findViewById<ListView>(R.id.LoginLstVIdd).tag as Int
        val labelText: String = activity.formatPhonePrefix(i)
        val labelId: Int

        // Any tag other than TYPE_SMS falls to the second field, and a missing or non-Int tag
        // throws at the cast above.
        if (type == activity.TYPE_SMS) {
            activity.currentIddIndex = i
            labelId = R.id.LoginLblPhPrefix
        } else {
            activity.phoneIddIndex = i
            labelId = R.id.LoginLblViberPrefix
        }
        (activity.findViewById<View>(labelId) as TextView).text = labelText
        activity.hideIddList()
    }
}
