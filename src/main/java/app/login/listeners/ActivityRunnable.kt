/*
 * Runs one of several jobs chosen by mode, casting target to the type that mode expects. Mode 0
 * fills a LoginActivity's IDD code table from an encrypted asset and sets its two prefix labels.
 * Mode 1 obtains an API token for a BookingSiteActivity and starts its login-token request. Mode 2
 * and every other mode clear the settings store, reached through an OtpManager or a
 * SplashActivity. A target of the wrong type for its mode fails the cast.
 */
package app.login.listeners

import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import app.imageload.OtpManager
import com.ut.dr.wai.R
import com.ut.dr.wai.ui.login.LoginActivity
import com.ut.dr.wai.ui.main.BookingSiteActivity
import com.ut.dr.wai.ui.splash.SplashActivity
import java.net.HttpURLConnection
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

class ActivityRunnable(private val target: Any,
                       private val mode: Int)
    : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                val activity: LoginActivity = target as LoginActivity
                val controller: OtpManager = activity.utFileController
                // Stays null when decryption returns null, and the activity is then given a null
                // table.
                var iddCodes: Array<Array<String>>? = null
                // The key is the reversed base package name
                val data: String? = controller.cryptor.decrypt(
                        controller.context.resources.getString(R.string.base_pkg).reversed(),
                        controller.readAssetFile("i/idd.utba"))
                if (data != null) {
                    // lineSeparator is used as a regular expression, so any regex metacharacters
                    // in it are interpreted. The trimmed text yields one record per piece.
                    val lines: List<String> = Regex(controller.lineSeparator).split(data.trim())
                    val recordCount: Int = lines.size
                    iddCodes = Array(recordCount) { arrayOf<String>() }
                    for ((j, line) in lines.withIndex()) {
                        // Each record is split on § into its fields; for example, "a§b§c" becomes
                        // three fields.
                        val fields: Array<String> = Regex("§").split(line).toTypedArray()
                        iddCodes[j] = fields
                    }
                }
                activity.iddCodes = iddCodes
                activity.findViewById<ListView>(R.id.LoginLstVIdd).adapter = activity.MyIDDAdapter()

                // For a stored customer, fields 2 and 8 of the record are split on ~, and the part
                // before the first ~ is looked up to choose the SMS and voice IDD indexes. Without
                // a record, both indexes keep their current values.
                if (activity.customerRecord != null) {
                    val smsData: List<String> = Regex("~").split(activity.customerRecord!![2]!!)
                    val vbrData: List<String> = Regex("~").split(activity.customerRecord!![8]!!)
                    activity.currentIddIndex = activity.findIddIndex(smsData[0])
                    activity.phoneIddIndex = activity.findIddIndex(vbrData[0])
                }
                // Both labels are set in every case, from the indexes just chosen or from the
                // existing ones.
                activity.findViewById<TextView>(R.id.LoginLblPhPrefix).text = activity.formatPhonePrefix(activity.currentIddIndex)
                activity.findViewById<TextView>(R.id.LoginLblViberPrefix).text = activity.formatPhonePrefix(activity.phoneIddIndex)
            }
            1 -> {
                val activity: BookingSiteActivity = target as BookingSiteActivity
                val otpController: OtpManager = activity.fileController!!
                // The stored token is used to build the login request only when the token call
                // returns HTTP 200. Any other code hides the wait dialog and shows a toast.
                if (otpController.getApiTokenCode(activity) == HttpURLConnection.HTTP_OK) {
                    val auth = otpController.settingsStore.token
                    // The body nests one object under the login-params key, and that object holds
                    // the company ID under its own key. All key names and the ID come from string
                    // resources.
                    val jsonParams = JSONObject()
                            .put(activity.resources.getString(R.string.jsonParam_loginParams),
                                    JSONObject().put(
                                            activity.resources.getString(R.string.urlParam_companyID), 
                                            activity.resources.getString(R.string.companyID)))
                    val headers: HashMap<String, String> = HashMap()
                    headers["Accept"] = "application/json"
                    headers["Content-Type"] = "application/json"
                    // The authorization header value is the configured type, a space, then the
                    // token.
                    headers[activity.resources.getString(R.string.apiAuthorizationHeader)] = activity.resources.getString(R.string.apiAuthorizationType) + " " + auth
                    val requestBody = RequestBody.create(MediaType.parse("application/json"), jsonParams.toString().toByteArray())
                    var isNewCustomer = false
                    // The stored customer status is encrypted. isNewCustomer stays false when the
                    // status is absent or fails to decrypt, and becomes true only when the
                    // decrypted number equals the apiNewCustomer integer.
                    val status = otpController.getPrefs(otpController.context.resources.getString(R.string.apiLoginSpfFileName))
                            .getString(otpController.context.resources.getString(R.string.spfCustomerStatus), null)
                    if (status != null) {
                        val decryptedStatus = otpController.cryptor.decrypt(otpController.secretKey, status)
                        if (decryptedStatus != null) {
                            isNewCustomer = (decryptedStatus.toInt() == otpController.context.resources.getInteger(R.integer.apiNewCustomer))
                        }
                    }
                    activity.requestLoginToken(headers, requestBody, isNewCustomer, 5, 1)
                } else {
                    activity.hideWaitDialog()
                    Toast.makeText(activity, "Verify Error", Toast.LENGTH_SHORT).show()
                    return
                }
            }
            2 -> {
                val otpController: OtpManager = target as OtpManager
                otpController.settingsStore.clear()
            }
            else -> {
                val activity: SplashActivity = target as SplashActivity
                activity.utFileController.settingsStore.clear()
            }
        }
    }
}
