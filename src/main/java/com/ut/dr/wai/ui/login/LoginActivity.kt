/*
 * Runs the customer sign-in form. It fills the form from the latest stored customer row, lets the
 * user pick dialing prefixes from an overlay list, checks the fields, and steps through the
 * one-time-code exchange before saving the customer and leaving. The listeners created in onCreate
 * and the background tasks started here all receive this activity as an argument. The state they
 * share is the OtpManager in utFileController, the iddCodes table, the two prefix indexes,
 * sessionToken and the two dialogs. How the OTP dialog looks depends on the remaining timer, the
 * encrypted error counters and the status values 2, 3 and 4 saved through saveOtpStatus.
 */
package com.ut.dr.wai.ui.login

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.sync.ApiResponse
import com.ut.dr.wai.DrWaiApplication
import com.ut.dr.wai.R
import com.ut.dr.wai.ui.main.BookingSiteActivity
import app.imageload.OtpManager
import app.imageload.SyncRunnable
import app.imageload.ViewClickHandler
import app.font.FontConfig
import app.login.listeners.ActionClickListener
import app.login.listeners.ActivityRunnable
import app.login.listeners.ContactModeToggleListener
import app.login.listeners.CountryPrefixClickListener
import app.login.listeners.FieldFocusListener
import app.login.listeners.LoginButtonFocusListener
import app.login.listeners.LoginClickListener
import app.login.listeners.NameValidator
import app.login.listeners.OtpClickListener
import app.login.listeners.OtpResendListener
import app.login.listeners.PhoneCustomerTask
import app.login.listeners.PhoneValidator
import app.login.listeners.PostJsonTask
import app.login.listeners.SendRequestTask
import app.login.listeners.TextWatcherUtilKt
import app.login.listeners.TouchDismissListener
import org.json.JSONObject
import java.util.regex.Pattern

/**
 * Its methods touch views, so they must run on the main thread, apart from handleOtpFailure, which
 * posts its UI work itself. otpDialog must be assigned before saveCustomerInfo, showBackOtpDialog
 * or the SMS branch of handleOtpState runs.
 */
class LoginActivity : AppCompatActivity() {
    companion object {
        @JvmField
        val DEFAULT_CODE = 0
    }

    /**
     * Assigned at the start of onCreate. Most methods reach the database, preferences, OTP timer
     * and dialog builders through it.
     */
    lateinit var utFileController: OtpManager

    lateinit var inputMethodManager: InputMethodManager

    lateinit var pDialog: AlertDialog

    lateinit var otpDialog: Dialog
    /**
     * Row index 0 is the display text and index 1 is the dialing code. Only getCount and
     * findIddIndex tolerate null; every other reader uses !!.
     */
    var iddCodes: Array<Array<String>>? = null

    /**
     * Row from getLatestCustomer, read as 0 id, 1 name, 2 phone, 3 DOB, 4 address, 8 viber, 9 mail
     * and 10 patient number. Null means no stored customer, and saveCustomerInfo then inserts a
     * new row.
     */
    var customerRecord: Array<String?>? = null

    /**
     * In handleOtpState, code 1 opens the verify dialog and requests a code. Code 2 and the
     * literal 3 both submit the entered code.
     */
    val TYPE_SMS = 1

    val TYPE_VOICE = 2

    /**
     * Fallback row when no prefix matches. It is also the only index that formatPhonePrefix gives
     * the "-9" suffix.
     */
    val DEFAULT_IDD_INDEX = 172

    @JvmField
    var dobYear = 0

    @JvmField
    var dobMonth = 0

    @JvmField
    var dobDay = 0

    /**
     * Screen width in pixels minus dimen_60. All three OTP dialog builders called here receive it.
     */
    var dialogWidth = 0

    /**
     * Row whose code goes in front of the phone number, as "code~number", in saveCustomerInfo.
     */
    var currentIddIndex = DEFAULT_IDD_INDEX

    /**
     * Row whose code goes in front of the viber number in saveCustomerInfo and buildMetaJson.
     */
    var phoneIddIndex = DEFAULT_IDD_INDEX

    /**
     * Created on demand with generateRandomCode when empty. It is sent as the password value and
     * handed to saveCustomerCredentials.
     */
    @JvmField
    var sessionToken: String? = ""

    @JvmField
    var companyId = ""

    @JvmField
    var noConnectionText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        companyId = resources.getString(R.string.companyID)

        noConnectionText = resources.getString(R.string.noConnectionText)

        utFileController = DrWaiApplication.fileControllerProvider.getFileController(this)

        customerRecord = utFileController.database.getLatestCustomer()

        // Example: a 1080 px wide screen with dimen_60 resolving to 180 px gives 900.
        dialogWidth = utFileController.getScreenSize()[0] - resources.getDimension(R.dimen.dimen_60).toInt()

        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // The integer passed to each shared listener class tells its instances apart, for example
        // 0 for the phone fields and 1 for the mail fields with ContactModeToggleListener and
        // FieldFocusListener.
        TextWatcherUtilKt.bindTextWatcher(findViewById(R.id.LoginTxtName), NameValidator(this))

        findViewById<EditText>(R.id.LoginTxtName).setOnFocusChangeListener(LoginButtonFocusListener(this))

        findViewById<TextView>(R.id.LoginLblPh).setOnClickListener(ContactModeToggleListener(this, 0))

        TextWatcherUtilKt.bindTextWatcher(findViewById(R.id.LoginTxtPh), PhoneValidator(this))

        findViewById<EditText>(R.id.LoginTxtPh).setOnFocusChangeListener(FieldFocusListener(this, 0))

        findViewById<TextView>(R.id.LoginLblPhPrefix).setOnClickListener(OtpClickListener(this, 1))

        findViewById<TextView>(R.id.LoginLblViberPrefix).setOnClickListener(LoginClickListener(this, 0))

        findViewById<TextView>(R.id.LoginLblMail).setOnClickListener(ContactModeToggleListener(this, 1))

        findViewById<EditText>(R.id.LoginTxtMail).setOnFocusChangeListener(FieldFocusListener(this, 1))

        // The mail label starts hidden even though a click listener was attached just above.
        findViewById<TextView>(R.id.LoginLblMail).visibility = View.GONE

        findViewById<RelativeLayout>(R.id.LoginRlBg).setOnTouchListener(TouchDismissListener(this))

        val screenSize = utFileController.getScreenSize()

        // The prefix overlay list is half the screen width.
        findViewById<ListView>(R.id.LoginLstVIdd).layoutParams.width = screenSize[0] / 2

        findViewById<ListView>(R.id.LoginLstVIdd).setOnItemClickListener(CountryPrefixClickListener(this))

        // Posting on the main looper makes ActivityRunnable run only after onCreate and the rest
        // of the startup work have returned.
        Handler(Looper.getMainLooper()).postDelayed(ActivityRunnable(this, DEFAULT_CODE), 10)

        // DOB defaults to today in yyyy-MM-dd; a stored record overwrites it below.
        findViewById<TextView>(R.id.LoginLblDOBValue).text = utFileController.formatDate("yyyy-MM-dd", System.currentTimeMillis(), false)

        findViewById<TextView>(R.id.LoginLblDOBValue).setOnClickListener(ActionClickListener(this, 0))

        findViewById<TextView>(R.id.LoginLblVerified).typeface = utFileController.typeface

        // Copying the property into a local val lets Kotlin smart-cast it, which a mutable
        // property would not allow.
        val rec = customerRecord
        if (rec != null) {
            findViewById<EditText>(R.id.LoginTxtName).setText(rec[1])

            // The !! here and on index 8 throw if the stored phone or viber value is null.
            findViewById<EditText>(R.id.LoginTxtPh).setText(utFileController.normalizePhone(rec[2]!!))

            findViewById<EditText>(R.id.LoginTxtMail).setText(rec[9])

            findViewById<EditText>(R.id.LoginTxtViber).setText(utFileController.normalizePhone(rec[8]!!))

            findViewById<EditText>(R.id.LoginTxtPatientNum).setText(rec[10])

            findViewById<TextView>(R.id.LoginLblDOBValue).text = rec[3]

            findViewById<EditText>(R.id.LoginTxtAddress).setText(rec[4])

            // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift
            // when verification changes.
            if (utFileController.isStoredPhone(rec[2])) {
                findViewById<TextView>(R.id.LoginLblVerified).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.LoginLblVerified).visibility = View.INVISIBLE
            }
        }

        // The login button and the phone prefix label share OtpClickListener, told apart by 0 and
        // 1.
        findViewById<Button>(R.id.LoginBtnLogin).setOnClickListener(OtpClickListener(this, 0))

    }

    /**
     * Inner class, so it reads the activity's iddCodes and utFileController. showIddList sets
     * selectedIndex, and that row is drawn blue while the rest are dark grey.
     */
    inner class MyIDDAdapter : BaseAdapter() {

        var selectedIndex = DEFAULT_IDD_INDEX

        val greyColor = ContextCompat.getColor(this@LoginActivity, R.color.darkGray)

        val blueColor = ContextCompat.getColor(this@LoginActivity, R.color.selected_color_blue)

        override fun getCount(): Int {
            // A null table gives an empty list instead of failing.
            return iddCodes?.size ?: 0
        }

        override fun getItem(position: Int): Any {
            return iddCodes!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView

            // Rows are built in code only when no recycled view is offered. The fixed id lets a
            // reused row find its label.
            if (convertView == null) {
                val layoutPadding = resources.getDimension(R.dimen.dimen_10).toInt()

                val label = TextView(this@LoginActivity)

                label.typeface = utFileController.typeface

                // The single-argument setTextAppearance exists only from API 23; older devices use
                // the context form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    label.setTextAppearance(R.style.TextStyleDarkGray20)
                } else label.setTextAppearance(this@LoginActivity, R.style.TextStyleDarkGray20)

                // Set after the style so that 15 dip overrides the style's text size.
                label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)

                label.id = R.id.id_list_lbl

                label.gravity = Gravity.CENTER_VERTICAL

                label.setPadding(layoutPadding, layoutPadding, layoutPadding, layoutPadding)

                val root = LinearLayout(this@LoginActivity)

                root.orientation = LinearLayout.VERTICAL

                root.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                root.setBackgroundColor(ContextCompat.getColor(this@LoginActivity, R.color.white))

                root.addView(label)

                convertView = root
            }
            val textView = convertView!!.findViewById<TextView>(R.id.id_list_lbl)

            // Example: row ["X", "44"] gives "X - 44".
            val label = iddCodes!![position][0] + " - " + iddCodes!![position][1]

            // Characters from U+1000 to U+1097 are shifted by the font offset
            val buffer = StringBuffer()
            // Characters outside the range, such as digits and the " - " separator, are copied
            // unchanged.
            for (ch in label) {
                var charCode = ch.code
                if (charCode in 4096..4247) charCode += FontConfig.charOffset
                buffer.append(charCode.toChar())
            }
            val spaceCorrected = buffer.toString()

            textView.text = spaceCorrected

            // Colour is set on every bind because recycled rows keep the colour of their previous
            // position.
            textView.setTextColor(if (position == selectedIndex) blueColor else greyColor)

            return convertView
        }
    }

    /**
     * Example: index 172 gives "+" + code + "-9", while any other index with code "44" gives
     * "+44". A null table throws.
     */
    fun formatPhonePrefix(codeIndex: Int): String {
        val suffix = if (codeIndex == DEFAULT_IDD_INDEX) "-9" else ""
        return "+" + iddCodes!![codeIndex][1] + suffix
    }

    /**
     * Opens the prefix list next to anchor with selectedIndex highlighted. tagValue is stored on
     * the list so the click handler can read it.
     */
    fun showIddList(anchor: TextView, selectedIndex: Int, tagValue: Int) {
        val adapter = findViewById<ListView>(R.id.LoginLstVIdd).adapter as MyIDDAdapter

        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        val anchorHeight = anchor.height

        // Scrolls the list so the current choice is in view.
        findViewById<ListView>(R.id.LoginLstVIdd).setSelection(selectedIndex)
        adapter.selectedIndex = selectedIndex

        findViewById<ListView>(R.id.LoginLstVIdd).tag = tagValue
        findViewById<ListView>(R.id.LoginLstVIdd).translationX = location[0].toFloat()
        // Example: anchor top at 400 px and height 60 px puts the list at 430 px.
        findViewById<ListView>(R.id.LoginLstVIdd).translationY = location[1].toFloat() + anchorHeight / 2

        // Needed so visible rows repaint with the new selectedIndex.
        adapter.notifyDataSetChanged()

        // The backdrop appears with the list; its TouchDismissListener was set in onCreate.
        findViewById<RelativeLayout>(R.id.LoginRlBg).visibility = View.VISIBLE
        findViewById<ListView>(R.id.LoginLstVIdd).visibility = View.VISIBLE
        findViewById<ListView>(R.id.LoginLstVIdd).requestLayout()
    }

    fun hideIddList() {
        findViewById<RelativeLayout>(R.id.LoginRlBg).visibility = View.GONE
        findViewById<ListView>(R.id.LoginLstVIdd).visibility = View.GONE
    }

    /**
     * Both sides are trimmed, so " 44 " matches "44", and the first matching row wins when codes
     * repeat. A null table or an empty code returns DEFAULT_IDD_INDEX.
     */
    fun findIddIndex(code: String): Int {
        if (iddCodes != null) {
            if (code.isNotEmpty()) {
                for (i in iddCodes!!.indices) {
                    if (iddCodes!![i][1].trim() == code.trim()) {
                        return i
                    }
                }
            }
        }
        return DEFAULT_IDD_INDEX
    }

    /**
     * Back closes an open prefix list first. Only a second press cancels the activity.
     */
    override fun onBackPressed() {
        if (findViewById<ListView>(R.id.LoginLstVIdd).visibility == View.VISIBLE) {
            hideIddList()
            return
        }
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Only the presence of "@" after trimming is checked, so "@" alone passes.
     */
    fun isMailValid(): Boolean {
        if (findViewById<EditText>(R.id.LoginTxtMail).text.toString().trim().contains("@")) {
            return true
        }
        return false
    }

    /**
     * Returns true only when the name is non-blank and either the phone is at least 7 characters
     * or the mail contains "@". Example: name "Ann", phone "12345", mail "a@b" gives true through
     * the mail. When the phone passes, the verified label is also refreshed as a side effect.
     */
    fun isFormValid(): Boolean {
        val nameLength = findViewById<EditText>(R.id.LoginTxtName).text.toString().trim().length

        var nameValid = false
        var phoneValid = false

        if (nameLength > 0) nameValid = true

        // Counts characters after trimming, whatever they are, so "1234567" passes.
        if (getPhoneNumber().length >= 7) phoneValid = true

        val mailValid = isMailValid()

        if (phoneValid) {
            if (utFileController.isStoredPhone(getPhoneNumber())) findViewById<TextView>(R.id.LoginLblVerified).visibility = View.VISIBLE
            else findViewById<TextView>(R.id.LoginLblVerified).visibility = View.INVISIBLE
        }
        // By De Morgan, this rejects unless the name is valid together with at least one of phone
        // or mail.
        if ((!nameValid || !phoneValid) && (!nameValid || !mailValid)) return false

        return true
    }

    fun hideProgress() {
        if (isFinishing) return
        // The isInitialized check avoids UninitializedPropertyAccessException before showProgress
        // has ever created the dialog.
        if (::pDialog.isInitialized && pDialog.isShowing) pDialog.dismiss()
    }

    fun getPhoneNumber(): String {
        return findViewById<EditText>(R.id.LoginTxtPh).text.toString().trim()
    }

    /**
     * Finishes a successful sign-in. It hides the keyboard, writes the form into tbl_customer so
     * exactly one row ends up active, then either returns RESULT_OK to the caller or starts a sync
     * and opens BookingSiteActivity. The name parameter goes only to saveCustomerCredentials; the
     * stored row takes its name from the field.
     */
    fun saveCustomerInfo(name: String) {
        hideProgress()

        utFileController.saveCustomerCredentials(this, name, sessionToken)

        utFileController.resetOtpState()

        otpDialog.dismiss()

        inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.LoginTxtName).windowToken, 0)

        inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.LoginTxtPh).windowToken, 0)

        inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.LoginTxtViber).windowToken, 0)

        inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.LoginTxtPatientNum).windowToken, 0)

        inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.LoginTxtAddress).windowToken, 0)

        val fullCustomerName = findViewById<EditText>(R.id.LoginTxtName).text.toString().trim()

        // The phone column stores "code~number", for example "44~" followed by the normalised
        // number.
        val contact = iddCodes!![currentIddIndex][1] + "~"

        val phone = utFileController.normalizePhone(getPhoneNumber())

        val viberNum = iddCodes!![phoneIddIndex][1] + "~" + utFileController.normalizePhone(findViewById<EditText>(R.id.LoginTxtViber).text.toString().trim())

        val email = findViewById<EditText>(R.id.LoginTxtMail).text.toString().trim()

        val patientNum = findViewById<EditText>(R.id.LoginTxtPatientNum).text.toString().trim()

        val address = findViewById<EditText>(R.id.LoginTxtAddress).text.toString().trim()

        // Both coordinates stay 0.0 and are stored as the text "0.0".
        val gps = DoubleArray(2)

        val dobText = findViewById<TextView>(R.id.LoginLblDOBValue).text.toString().trim()

        if (customerRecord == null) {
            // Insert order is name, phone, DOB, two coordinates, address, status "1", viber, email
            // and patient number. updateCustomer takes a different order, with address before DOB
            // and no status.
            utFileController.database.insertCustomer(arrayOf(fullCustomerName, contact + phone, dobText, gps[0].toString(), gps[1].toString(), address, "1", viberNum, email, patientNum))
        } else {
            // Normalising the stored phone lets it be compared with the freshly normalised field
            // value.
            if (!customerRecord!![2].isNullOrEmpty()) customerRecord!![2] = utFileController.normalizePhone(customerRecord!![2]!!)

            // If the phone or DOB changed, another matching row is reused or a new one is made. If
            // neither changed, the current row is updated in place.
            if (customerRecord!![2] != phone || customerRecord!![3] != dobText) {
                val count = utFileController.database.countRows("tbl_customer")
                var lastRow: Array<String>? = null
                if (count >= 1) {
                    // Matches inactive rows with status 0 on the same "code~number" and DOB.
                    // Ordering by _id makes lastRows[0] the oldest match.
                    var sql = "select * from tbl_customer where " + utFileController.database.phoneColumn + " = ?"
                    sql += " and " + utFileController.database.dobColumn + " = ?"
                    sql += " and status = 0 order by _id"

                    val result = utFileController.database.getDatabase().rawQuery(sql, arrayOf(contact + phone, dobText))

                    val lastRows = utFileController.database.readStringRows(result, arrayOf("_id", "status"))
                    if (lastRows != null) lastRow = lastRows[0]
                }

                if (lastRow != null) {
                    // Reuses the matched row, marks it active with status 1 and every other row
                    // inactive with status 0.
                    utFileController.database.updateCustomer(arrayOf(fullCustomerName, contact + phone, address, dobText, gps[0].toString(), gps[1].toString(), viberNum, email, patientNum), lastRow!![0])

                    utFileController.database.updateCustomerStatus(" _id = " + lastRow!![0], 1)

                    utFileController.database.updateCustomerStatus(" _id != " + lastRow!![0], 0)
                } else {
                    val insertId = utFileController.database.insertCustomer(arrayOf(fullCustomerName, contact + phone, dobText, gps[0].toString(), gps[1].toString(), address, "1", viberNum, email, patientNum))

                    // The new row was inserted with status "1", so only the other rows are set to
                    // 0.
                    utFileController.database.updateCustomerStatus("_id != " + insertId, 0)
                }
            } else {
                utFileController.database.updateCustomer(arrayOf(fullCustomerName, contact + phone, address, dobText, gps[0].toString(), gps[1].toString(), viberNum, email, patientNum), customerRecord!![0]!!)

            }
        }

        utFileController.otpDialog = null

        var hasPrevious = false
        if (intent.extras != null) hasPrevious = intent.extras!!.getBoolean(resources.getString(R.string.intentExtraHasPrevActivity), false)
        // When the starting intent set the has-previous extra, the result goes back to the caller.
        // Otherwise a background sync with code 1 starts and the booking screen opens. The
        // activity finishes in both cases.
        if (hasPrevious) setResult(Activity.RESULT_OK)
        else {
            val backupThread = Thread(SyncRunnable(utFileController, 1))
            backupThread.start()

            val bookingSite = Intent(this, BookingSiteActivity::class.java)
            startActivity(bookingSite)
        }
        finish()
    }

    /**
     * Posts the form to the customer-update endpoint on a new thread. The key and value arrays are
     * parallel: company id, name, phone, sessionToken as the password, DOB, mail, and a ""
     * placeholder for meta.
     */
    fun updateCustomerInfo(phone: String) {
        // The token must exist before the !! in the value array below.
        if (sessionToken.isNullOrEmpty()) sessionToken = utFileController.generateRandomCode()

        val url = utFileController.appLink + resources.getString(R.string.apiFolderCustomer) + resources.getString(R.string.urlPropertyUpdateCustomerInfo)

        val nameLabel = resources.getString(R.string.jsonParam_name)

        val fullName = findViewById<EditText>(R.id.LoginTxtName).text.toString().trim()

        val phoneLabel = resources.getString(R.string.urlParam_phoneCustomerCreate)

        val passwordLabel = resources.getString(R.string.urlParam_password)

        val dobLabel = resources.getString(R.string.urlParam_DOB)

        val dobString = findViewById<TextView>(R.id.LoginLblDOBValue).text.toString().trim()

        val emailLabel = resources.getString(R.string.jsonParam_email)

        val mail = findViewById<EditText>(R.id.LoginTxtMail).text.toString().trim()

        val metaLabel = resources.getString(R.string.jsonParam_meta)

        val jsonRoot = utFileController.settingsStore.toJsonObject(arrayOf(resources.getString(R.string.urlParam_companyID), nameLabel, phoneLabel, passwordLabel, dobLabel, emailLabel, metaLabel), arrayOf(companyId, fullName, phone, sessionToken!!, dobString, mail, ""))

        // Replaces the "" placeholder under the same key with the meta object.
        jsonRoot.put(metaLabel, buildMetaJson())

        val updateThread = Thread(PostJsonTask(this, url, jsonRoot, phone))
        updateThread.start()
    }

    /**
     * Example: code "44" with viber "5551234" gives "+445551234", assuming normalizePhone leaves
     * it unchanged. Only code "95" gets an extra "9" after it.
     */
    fun buildMetaJson(): JSONObject {
        val root = JSONObject()
        val viberNum = findViewById<EditText>(R.id.LoginTxtViber).text.toString().trim()
        var prefix = "+"
        prefix += if (iddCodes!![phoneIddIndex][1] == "95")
            iddCodes!![phoneIddIndex][1] + "9"
        else
            iddCodes!![phoneIddIndex][1]
        val code = prefix + utFileController.normalizePhone(viberNum)
        val patientNum = findViewById<EditText>(R.id.LoginTxtPatientNum).text.toString().trim()

        // code always starts with "+", so the viber key is always written. The patient ID is
        // written only when non-blank.
        if (!code.isEmpty()) root.put(resources.getString(R.string.jsonParam_viber), code)
        if (!patientNum.isEmpty()) root.put(resources.getString(R.string.jsonParam_patientID), patientNum)

        return root
    }

    /**
     * Redraws the OTP dialog after a failed or expired attempt. With isError, a request limit
     * already exceeded switches straight to the back dialog. Both branches save status 3, except
     * the expired branch when the request limit is exceeded.
     */
    fun setupOtpDialog(dialog: Dialog, isError: Boolean) {
        if (isError) {
            if (utFileController.isOtpRequestLimitExceeded()) {
                showBackOtpDialog()
                return
            }
        }

        val infoView = dialog.findViewById<TextView>(R.id.OTPLblInfo)
        val codeView = dialog.findViewById<TextView>(R.id.OTPLblCode)
        val codeText = dialog.findViewById<EditText>(R.id.OTPTxtCode)
        val sendView = dialog.findViewById<TextView>(R.id.OTPLblSend)
        val timerView = dialog.findViewById<TextView>(R.id.OTPLblTimer)
        val codeWatcher = OtpCodeWatcher(sendView, this, dialog)
        codeText.addTextChangedListener(codeWatcher)

        // The timer has run out: the code input and timer are hidden, and the send view is offered
        // as a resend with tag 1.
        if (utFileController.remainingMillis < 1) {
            val blackColor = ContextCompat.getColor(this, R.color.black)

            infoView.setTextColor(blackColor)
            codeView.setTextColor(blackColor)

            // The 5-minute error count is cleared once the timer has expired.
            if (utFileController.isOtpErrorLimitExceeded()) utFileController.resetFiveMinuteErrorCount()

            sendView.visibility = View.VISIBLE
            codeText.visibility = View.GONE
            timerView.visibility = View.GONE
            if (utFileController.isOtpRequestLimitExceeded()) showBackOtpDialog()
            else {
                infoView.text = resources.getString(R.string.otpExpireInform)
                codeView.text = resources.getString(R.string.otpCodeNewRequestLabel)
                if (codeView.visibility != View.VISIBLE) codeView.visibility = View.VISIBLE
                sendView.tag = 1
                sendView.text = resources.getString(R.string.btnResendOTPText)

                utFileController.saveOtpStatus(3)
            }
            return
        }

        // Time remains, so the dialog shows the red error state, clears the input, calls
        // resetOtpInputAndTimer and hides the submit view with tag 3 until OtpCodeWatcher reveals
        // it.
        val redColor = ContextCompat.getColor(this, R.color.color_red)

        infoView.text = resources.getString(R.string.otpVerifyError)
        codeView.text = resources.getString(R.string.otpCodeErrorLabel)
        infoView.setTextColor(redColor)
        codeView.setTextColor(redColor)
        codeText.text.clear()
        utFileController.resetOtpInputAndTimer()
        sendView.tag = 3
        sendView.text = resources.getString(R.string.btnSubmitText)
        sendView.visibility = View.GONE

        if (isError) {
            // The 5-minute error count is stored encrypted as text. Example: a saved 2 becomes
            // "3".
            val savedCount = utFileController.getErrorCount(utFileController.context.resources.getString(R.string.spfOTPErrorCount5Min))
            val count = savedCount + 1
            utFileController.putEncryptedPref(utFileController.context.resources.getString(R.string.appInfoSpfFileName), utFileController.context.resources.getString(R.string.spfOTPErrorCount5Min), "" + count, utFileController.secretKey)
        }

        if (utFileController.isOtpErrorLimitExceeded()) {
            codeText.visibility = View.GONE
            timerView.visibility = View.GONE
            var errorLimitMsg = resources.getString(R.string.otpCodeErrorCountExceeds)
            // Every "~T~" in the message is replaced with formatRemainingTime's text.
            val tParam = Pattern.compile("~T~")
            val formattedTime = utFileController.formatRemainingTime()
            errorLimitMsg = tParam.matcher(errorLimitMsg).replaceAll(formattedTime)
            codeView.text = errorLimitMsg
        } else {
            if (codeText.visibility != View.VISIBLE) codeText.visibility = View.VISIBLE
            if (timerView.visibility != View.VISIBLE) timerView.visibility = View.VISIBLE
        }
        utFileController.saveOtpStatus(3)
    }

    /**
     * Prepares a freshly shown verify dialog. The phone is appended to whatever info text the
     * layout already holds. A prior status of 2 with the timer expired shows a resend (tag 1);
     * otherwise it shows submit (tag 2). Afterwards the status is saved as 2.
     */
    fun showOtpResend(dialog: Dialog, phone: String) {
        val otpStatus = utFileController.getKeyStatus()

        val sendView = dialog.findViewById<TextView>(R.id.OTPLblSend)
        val codeText = dialog.findViewById<EditText>(R.id.OTPTxtCode)

        dialog.findViewById<TextView>(R.id.OTPLblInfo).append(phone)

        codeText.visibility = View.VISIBLE
        codeText.isFocusable = true
        codeText.isFocusableInTouchMode = true
        codeText.inputType = InputType.TYPE_CLASS_NUMBER

        if (otpStatus == 2) {
            if (utFileController.remainingMillis < 1) {
                sendView.tag = 1
                sendView.text = resources.getString(R.string.btnResendOTPText)
                codeText.visibility = View.GONE
                sendView.visibility = View.VISIBLE
                dialog.findViewById<TextView>(R.id.OTPLblTimer).visibility = View.GONE
            } else {
                sendView.text = resources.getString(R.string.btnSubmitText)
                sendView.tag = 2
                // Only the branch that resumes a running code calls resetOtpInputAndTimer.
                utFileController.resetOtpInputAndTimer()
            }
        } else {
            sendView.text = resources.getString(R.string.btnSubmitText)
            sendView.tag = 2
        }

        val codeWatcher = OtpCodeWatcherAlt(sendView, this, dialog)
        codeText.addTextChangedListener(codeWatcher)
        utFileController.saveOtpStatus(2)
    }

    /**
     * Code 1 opens a new verify dialog and requests a code in the background. Codes 2 and 3 send
     * the typed code for verification. Any other code closes the dialog.
     */
    fun handleOtpState(code: Int, message: String, phone: String) {
        run {
            if (code == TYPE_SMS) {
                otpDialog.dismiss()
                otpDialog = utFileController.showOtpVerify(this, dialogWidth)
                // The countdown is reset to otpLockMillis before startOtpTimer runs.
                utFileController.remainingMillis = utFileController.otpLockMillis
                run {
                    val codeText = utFileController.otpDialog!!.findViewById<EditText>(R.id.OTPTxtCode)
                    utFileController.applyInputMode(codeText, false, InputType.TYPE_CLASS_NUMBER)
                    utFileController.startOtpTimer()
                    showOtpResend(otpDialog, message)
                    otpDialog.findViewById<TextView>(R.id.OTPLblSend).setOnClickListener(OtpResendListener(this, message, phone, 1))
                    otpDialog.show()
                }

                if (sessionToken.isNullOrEmpty()) sessionToken = utFileController.generateRandomCode()

                showProgress()
                // PhoneCustomerTask runs with code 2 while the progress dialog is shown.
                val sendThread = Thread(PhoneCustomerTask(this, phone, 2))
                sendThread.start()
            } else if (code == TYPE_VOICE || code == 3) {

                val codeInput = otpDialog.findViewById<EditText>(R.id.OTPTxtCode)
                // The input is forced visible and numeric, since an earlier state may have hidden
                // it.
                if (codeInput.visibility != View.VISIBLE) {
                    codeInput.visibility = View.VISIBLE
                    codeInput.isFocusable = true
                    codeInput.isFocusableInTouchMode = true
                    codeInput.inputType = InputType.TYPE_CLASS_NUMBER
                }

                val codeText = codeInput.text.toString().trim()

                val securePref = utFileController.getPrefs(utFileController.context.resources.getString(R.string.appInfoSpfFileName))
                var encrypted = securePref.getString(utFileController.context.resources.getString(R.string.spfRequestOTPType), null)
                val otpType: Int

                // A missing preference gives type 0, and a null from decrypt also gives 0. A
                // decrypted value that is not an integer makes parseInt throw
                // NumberFormatException.
                if (encrypted == null) otpType = DEFAULT_CODE
                else {
                    encrypted = utFileController.cryptor.decrypt(utFileController.secretKey, encrypted)
                    otpType = if (encrypted != null) Integer.parseInt(encrypted) else DEFAULT_CODE
                }

                var url = resources.getString(R.string.apiFolderOpen)
                // Request type 7 selects the reset-password verify path; any other type uses the
                // normal verify path.
                val folder = if (otpType == 7)
                    resources.getString(R.string.urlPropertyResetPswdOTPVerify)
                else
                    resources.getString(R.string.urlPropertyOTPVerify)

                url = url + folder

                val companyLabel = resources.getString(R.string.urlParam_companyID)

                val phoneLabel = resources.getString(R.string.urlParam_phoneCustomerCreate)

                val codeLabel = resources.getString(R.string.urlParam_code)

                val jsonRoot = utFileController.settingsStore.toJsonObject(arrayOf(companyLabel, phoneLabel, codeLabel), arrayOf(companyId, phone, codeText))
                showProgress()
                val verifyThread = Thread(SendRequestTask(this, url, jsonRoot, otpType, phone))
                verifyThread.start()
            } else otpDialog.dismiss()
        }
    }

    /**
     * Reuses the OTP dialog layout as a plain message box that shows only the logo, the message
     * and an OK button. It works on utFileController.otpDialog rather than the otpDialog field. A
     * SyncRunnable with code 0 is posted for 5 s later whether or not OK is tapped.
     */
    fun showOtpMessage(message: String) {
        hideProgress()
        if (::otpDialog.isInitialized && otpDialog.isShowing) otpDialog.dismiss()

        utFileController.prepareOtpDialog(this, dialogWidth)

        val logoView = utFileController.otpDialog!!.findViewById<ImageView>(R.id.OTPImgV)

        val infoView = utFileController.otpDialog!!.findViewById<TextView>(R.id.OTPLblInfo)

        val sendView = utFileController.otpDialog!!.findViewById<TextView>(R.id.OTPLblSend)

        val blackColor = ContextCompat.getColor(this, R.color.black)

        with(logoView) {
            visibility = View.VISIBLE
            setImageResource(R.mipmap.ic_launcher)
        }

        with(infoView) {
            setTextColor(blackColor)
            text = FontConfig.fontSpaceCorrect(message)
        }


        utFileController.otpDialog!!.findViewById<TextView>(R.id.OTPLblTitle).visibility = View.GONE
        utFileController.otpDialog!!.findViewById<TextView>(R.id.OTPLblCenterTitle).visibility = View.GONE
        utFileController.otpDialog!!.findViewById<TextView>(R.id.OTPLblCode).visibility = View.GONE
        utFileController.otpDialog!!.findViewById<EditText>(R.id.OTPTxtCode).visibility = View.GONE
        utFileController.otpDialog!!.findViewById<TextView>(R.id.OTPLblTimer).visibility = View.GONE

        sendView.text = "OK"
        sendView.visibility = View.VISIBLE
        sendView.setOnClickListener(ViewClickHandler(utFileController, 0))

        Handler(Looper.getMainLooper()).postDelayed(SyncRunnable(utFileController, 0), 5000)

        if (!utFileController.otpDialog!!.isShowing) utFileController.otpDialog!!.show()
    }

    /**
     * The first call builds the dialog with the first PleaseWaitLabels string; the cast throws if
     * showWaitDialog returns any other dialog type. Later calls reshow it only when hidden.
     * Nothing is shown while the activity is finishing.
     */
    fun showProgress() {
        if (isFinishing) return
        if (!::pDialog.isInitialized) {
            val message = resources.getStringArray(R.array.PleaseWaitLabels)[0]
            pDialog = utFileController.showWaitDialog(this, message) as AlertDialog
        } else {
            if (pDialog.isShowing) return

            pDialog.show()
        }
    }

    /**
     * Replaces the OTP dialog with the request-limit dialog. It saves status 4, resets the request
     * type to 0 and records the current time as the error time. The button gets tag 4 and
     * LoginClickListener code 1.
     */
    fun showBackOtpDialog() {
        hideProgress()
        if (otpDialog.isShowing) otpDialog.dismiss()
        otpDialog = utFileController.showOtpRequestExceeded(this, dialogWidth)
        val backButton = otpDialog.findViewById<TextView>(R.id.OTPLblSend)
        utFileController.saveOtpStatus(4)
        utFileController.saveRequestOtpType(DEFAULT_CODE)
        utFileController.saveOtpErrorTime(System.currentTimeMillis())
        backButton.tag = 4
        backButton.text = "Back"
        backButton.setOnClickListener(LoginClickListener(this, 1))

        otpDialog.show()
    }

    /**
     * A null response is treated as no connection and shown with runOnUiThread, so it may be
     * called from a worker thread. Otherwise the 24-hour error count goes up by one, for example
     * from 4 to "5", and otpType is saved.
     */
    fun handleOtpFailure(response: ApiResponse?, otpType: Int) {
        hideProgress()

        if (response == null) {
            runOnUiThread { showOtpMessage(noConnectionText) }
            return
        }

        val savedCount = utFileController.getErrorCount(utFileController.context.resources.getString(R.string.spfOTPErrorCount24Hr))

        val count = savedCount + 1

        utFileController.putEncryptedPref(utFileController.context.resources.getString(R.string.appInfoSpfFileName), utFileController.context.resources.getString(R.string.spfOTPErrorCount24Hr), "" + count, utFileController.secretKey)

        utFileController.saveRequestOtpType(otpType)
    }
}
