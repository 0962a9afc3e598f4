/*
 * Handles clicks for three unrelated actions, chosen by the integer type given at construction.
 * Type 0 reads a date from the clicked TextView on a LoginActivity, opens a styled date-picker
 * dialog seeded with that date, and wires the dialog's buttons. The cancel button gets a new
 * instance with type 1, which only dismisses the Dialog passed as target. Any other type reads a
 * location from the clicked view's tag on a BookingSiteActivity and opens it either in an in-app
 * map or through an external map URL. The target must match the type, since each branch casts it
 * without checking.
 */
package app.login.listeners

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.font.FontConfig
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.ut.dr.wai.DrWaiApplication
import com.ut.dr.wai.R
import com.ut.dr.wai.ui.login.LoginActivity
import com.ut.dr.wai.ui.main.BookingSiteActivity
import com.ut.dr.wai.ui.map.ShowCustomItemLocation
import java.util.Calendar

class ActionClickListener(val target: Any, val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> {
                val currentActivity = target as LoginActivity
                // The clicked view must be a TextView holding a date in yyyy-MM-dd form, for
                // example 1990-05-21.
                val currentTextView: TextView = v as TextView

                val year: Int
                val month: Int
                val day: Int

                val curDate: String = currentTextView.getText().toString().trim()
                val currentDate: Long = currentActivity.utFileController.parseDate(curDate, "yyyy-MM-dd", false)
                // The dimension is truncated to whole pixels, so 27.5px becomes 27, and the bottom
                // bar's right padding below is half of that, 13.
                val dialogMargin: Int = currentActivity.resources.getDimension(R.dimen.dimen_10).toInt()

                val dobDate = Calendar.getInstance()
                // A parse result of 0 is treated as no usable date, so an empty or unparseable
                // label opens the picker on the current day.
                dobDate.setTimeInMillis(if (currentDate == 0L) System.currentTimeMillis() else currentDate)
                year = dobDate.get(Calendar.YEAR)
                // Calendar.MONTH is zero-based, so May gives 4, and DatePicker.init takes the
                // month in the same zero-based form.
                month = dobDate.get(Calendar.MONTH)
                day = dobDate.get(Calendar.DAY_OF_MONTH)

                // The activity's dob fields are seeded with the starting date before the dialog
                // opens, so they hold a value even if the picker is never changed.
                currentActivity.dobYear = year
                currentActivity.dobMonth = month
                currentActivity.dobDay = day

                val calendarDialog: Dialog = Dialog(currentActivity, R.style.WaitDialogTheme)
                // requestFeature must run before setContentView, or Android throws; setLayout
                // comes after the content is set, fixing the width to the activity's dialogWidth
                // while the height follows the content.
                calendarDialog.getWindow()!!.requestFeature(Window.FEATURE_NO_TITLE)
                calendarDialog.getWindow()!!.setGravity(Gravity.CENTER)
                calendarDialog.setContentView(R.layout.calendar_dialog)
                calendarDialog.getWindow()!!.setLayout(currentActivity.dialogWidth, FrameLayout.LayoutParams.WRAP_CONTENT)

                val lblTitle: TextView = calendarDialog.findViewById<TextView>(R.id.CalendarDialogLblTitle)
                val botLbl1: TextView = calendarDialog.findViewById<TextView>(R.id.CalendarDialogLblOK)
                val botLbl2: TextView = calendarDialog.findViewById<TextView>(R.id.CalendarDialogLblCancel)
                val llBottom: LinearLayout = calendarDialog.findViewById<LinearLayout>(R.id.CalendarDialogLlBottom)
                // The layout params are edited in place without calling setLayoutParams; this
                // works because the dialog has not been laid out yet, so its first layout reads
                // the edited values.
                val paramBottom: RelativeLayout.LayoutParams = llBottom.getLayoutParams() as RelativeLayout.LayoutParams
                paramBottom.leftMargin = 0
                paramBottom.topMargin = 0
                paramBottom.rightMargin = 0
                paramBottom.bottomMargin = 0
                llBottom.setPadding(dialogMargin, dialogMargin, dialogMargin / 2, dialogMargin)
                val paramLbl2: LinearLayout.LayoutParams = botLbl2.getLayoutParams() as LinearLayout.LayoutParams
                paramLbl2.rightMargin = dialogMargin
                val paramLbl1: LinearLayout.LayoutParams = botLbl1.getLayoutParams() as LinearLayout.LayoutParams
                paramLbl1.rightMargin = dialogMargin

                lblTitle.setVisibility(View.VISIBLE)
                val paramLblTitle: RelativeLayout.LayoutParams = lblTitle.getLayoutParams() as RelativeLayout.LayoutParams
                paramLblTitle.leftMargin = dialogMargin
                paramLblTitle.topMargin = dialogMargin
                paramLblTitle.rightMargin = dialogMargin
                paramLblTitle.bottomMargin = dialogMargin

                // Typefaces are set by hand only below API 26; from API 26 on, the labels keep
                // whatever typeface the layout gives them.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    lblTitle.setTypeface(currentActivity.utFileController.typeface)
                    botLbl1.setTypeface(currentActivity.utFileController.typeface)
                    botLbl2.setTypeface(currentActivity.utFileController.typeface)
                }

                // The same drawable object is set as the background of the title and both buttons.
                val curDrawable: Drawable = currentActivity.getDrawable(R.drawable.white_rounded_corner_dropshadow)!!
                // Characters in the U+1000..U+1097 block are shifted by the current font offset
                val buffer = StringBuffer()
                // Each character is copied, and only those whose code lies in that range are moved
                // by FontConfig.charOffset before the result becomes the title.
                for (c in "Date of Birth") {
                    var code = c.code
                    if (code in 4096..4247) {
                        code += FontConfig.charOffset
                    }
                    buffer.append(code.toChar())
                }
                lblTitle.setText(buffer.toString())
                lblTitle.setBackground(curDrawable)
                botLbl1.setBackground(curDrawable)
                botLbl2.setBackground(curDrawable)

                val dPicker: DatePicker = calendarDialog.findViewById<DatePicker>(R.id.CalendarDialogDPicker)
                dPicker.init(year, month, day, DobDateChangedListener(currentActivity))

                // Cancel reuses this class with type 1, whose branch only dismisses the dialog;
                // confirm hands the Calendar, the activity and the dialog to DobConfirmListener.
                botLbl2.setOnClickListener(ActionClickListener(calendarDialog, 1))
                botLbl1.setOnClickListener(DobConfirmListener(dobDate, currentActivity, calendarDialog))

                calendarDialog.show()
            }

            // Type 1 expects target to be the Dialog itself.
            1 -> {
                val calendarDialog: Dialog = target as Dialog
                calendarDialog.dismiss()
            }

            else -> {
                val activity: BookingSiteActivity = target as BookingSiteActivity
                val item: Array<String> = v.getTag() as Array<String>

                // Use the in-app map only when Google Play services is available
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity.application as DrWaiApplication) == ConnectionResult.SUCCESS) {
                    // The map screen is told to show exactly one item, stored under the item
                    // prefix plus index 0 as a five-entry array whose last entry is empty.
                    val intent: Intent = Intent(activity, ShowCustomItemLocation::class.java)
                    intent.putExtra(activity.resources.getString(R.string.intentExtraIsUseSingleIcon), true)
                    intent.putExtra(activity.resources.getString(R.string.intentExtraCurLat), item[3].toDouble())
                    intent.putExtra(activity.resources.getString(R.string.intentExtraCurLng), item[4].toDouble())
                    intent.putExtra(activity.resources.getString(R.string.intentExtraDefaultMapIcon), R.mipmap.ic_default_icon)
                    intent.putExtra(activity.resources.getString(R.string.intentExtraItemCount), 1)
                    intent.putExtra(activity.resources.getString(R.string.intentExtraItemPrefix) + "0", arrayOf(item[0], item[1], item[3], item[4], ""))
                    activity.startActivity(intent)
                } else {
                    val latLng: String = item[3]
                    val lngLng: String = item[4]
                    val name: String = item[1]
                    // Without Play services, a maps URL is built from the raw tag values (lat
                    // 16.8, lng 96.1 and name Clinic give q=loc:16.8,96.1(Clinic)) and handed to
                    // any app that handles ACTION_VIEW.
                    val intentUriString = "http://maps.google.com/maps?q=loc:$latLng,$lngLng($name)"
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(intentUriString)))
                }
            }
        }
    }
}
