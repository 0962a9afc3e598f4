/*
 * Provides app-wide helpers for an OTP verification dialog, encrypted SharedPreferences storage,
 * local image files and small formatting utilities. Construction decrypts a bundled config asset
 * and reads the secret key, app link and default customer credentials from fixed line positions.
 * It then prepares the local image folder. Every later encrypted read and write goes through
 * cryptor with that secretKey. The OTP dialog is built once in prepareOtpDialog and kept in
 * otpDialog; the showOtp* methods then switch which of its views are visible, and startOtpTimer
 * and resetOtpInputAndTimer need one of them to have run first.
 */
package app.imageload

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.crypto.CryptoUtil
import app.db.AppDatabase
import app.font.FontConfig
import app.sync.DataSync

import com.ut.dr.wai.R

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

/**
 * Preference files, resources and assets are resolved through this context, except that several
 * methods take their own Context parameter and use it for their resource lookups.
 */
class OtpManager(@JvmField val context: Context) {

    /**
     * Shared through FontConfig, so the font asset is decoded once and reused by later instances.
     */
    @JvmField val typeface: Typeface
    @JvmField val cryptor: CryptoUtil
    @JvmField val settingsStore: DataSync
    @JvmField val database: AppDatabase

    @JvmField val maxErrorCount = 3
    /**
     * Used as a regular expression to split the decrypted config into lines, so the config must
     * use CRLF line ends; a file with bare LF ends would come back as one element, and the fixed
     * indexes in init would go out of range.
     */
    @JvmField val lineSeparator = "\r\n"

    /**
     * Set in init from the app's external pictures folder; getLocalImageFolder appends folder
     * names directly to it.
     */
    lateinit var baseLocalImagePath: String

    /**
     * 5 × 60 × 1000 = 300000 ms, which is five minutes.
     */
    @JvmField val otpLockMillis = 5 * 60 * 1000

    /**
     * Replaced on every startOtpTimer call because a cancelled java.util.Timer cannot schedule
     * again; the isInitialized checks guard the first use.
     */
    lateinit var otpTimer: Timer

    /**
     * Built lazily by prepareOtpDialog and then reused, so it stays tied to the activity passed on
     * that first call.
     */
    @JvmField var otpDialog: Dialog? = null

    /**
     * Rendered as minutes and seconds by formatRemainingTime.
     */
    @JvmField var remainingMillis: Int = 0

    @JvmField val htmlTemplate =
        "<html><head><meta http-equiv=\"content-type\" content=\"text/html;\" charset=\"UTF-8\"> <style></style></head><body>~UTBABd~</body></html>"

    lateinit var secretKey: String

    lateinit var appLink: String

    init {
        // The asset is loaded only while the shared cache is empty.
        if (FontConfig.typeface == null) {
            FontConfig.typeface =
                Typeface.createFromAsset(context.assets, "fonts/ut_sm3_roboto_2020_20200815.ttf")
        }
        typeface = FontConfig.typeface!!

        // Assigned before loadEncryptedConfig below, which decrypts through it.
        cryptor = CryptoUtil(context)
        settingsStore = DataSync(context)
        database = AppDatabase(
            context,
            context.resources.getString(R.string.dbName),
            context.resources.getInteger(R.integer.dbVersion)
        )

        // The !! makes construction throw NullPointerException if decryption returns null.
        val config = loadEncryptedConfig(context)!!
        // Trimming first keeps trailing line ends from adding an empty last element. Lines are
        // zero-indexed: 1 is the key, 6 the link and 9 the default credentials, and getCompanyInfo
        // reads 4 and 8.
        val props = Regex(lineSeparator).split(config.trim())

        secretKey = props[1]
        appLink = props[6]
        // Expected in the form phone|password.
        val defaultCredentials = props[9].trim()

        // This runs after secretKey is set because saving encrypts with it. Defaults are written
        // only when either stored value is absent, so credentials saved later survive restarts.
        if (loadCustomerCredentials(context) == null) {
            // The pipe is escaped because split takes a regex; "a|b" gives ["a", "b"].
            val splitProps = Regex("\\|").split(defaultCredentials)
            saveCustomerCredentials(context, splitProps[0], splitProps[1])
        }

        try {
            val folder: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            // The last package segment becomes the image subfolder, so com.ut.dr.wai yields wai.
            val packageName = "com.ut.dr.wai"
            val currentFolderName = packageName.substring(
                packageName.lastIndexOf(".") + 1,
                packageName.length
            )
            // getExternalFilesDir returns null when external storage is unavailable, so in that
            // case the path is built by hand under Android/data.
            baseLocalImagePath = if (folder == null) {
                Environment.getExternalStorageDirectory()
                    .toString() + "/Android/data/" + packageName + "/" + currentFolderName
            } else {
                folder.toString() + "/" + currentFolderName
            }
        } catch (e2: Exception) {
            e2.printStackTrace()
        }

        // mkdirs also creates any missing parents; its result is not checked.
        val file = File(baseLocalImagePath)
        if (!file.exists()) {
            file.mkdirs()
        }
    }

    /**
     * A missing key or a null decryption both give 0, while a decrypted value that is not numeric
     * throws NumberFormatException.
     */
    fun getApiTokenCode(context: Context): Int {
        val spf = context.resources.getString(R.string.appInfoSpfFileName)
        val prefs = getPrefs(spf)
        val key = context.resources.getString(R.string.spfApiTokenCode)
        val encrypted = prefs.getString(key, null) ?: return 0
        val decrypted = cryptor!!.decrypt(secretKey, encrypted)
        return if (decrypted != null) decrypted.toInt() else 0
    }

    /**
     * Makes the code field focusable again with numeric input and restarts the countdown. Requires
     * otpDialog to be built already.
     */
    fun resetOtpInputAndTimer() {
        applyInputMode(otpDialog!!.findViewById(R.id.OTPTxtCode), false, InputType.TYPE_CLASS_NUMBER)
        startOtpTimer()
    }

    /**
     * A missing or undecryptable status counts as 1, the same value that resetOtpState writes
     * back.
     */
    fun getKeyStatus(): Int {
        val spf = context.resources.getString(R.string.appInfoSpfFileName)
        val prefs = getPrefs(spf)
        val key = context.resources.getString(R.string.spfOTPStatus)
        val encrypted = prefs.getString(key, null) ?: return 1
        val decrypted = cryptor!!.decrypt(secretKey, encrypted)
        return if (decrypted != null) decrypted.toInt() else 1
    }

    /**
     * Generic encrypted integer read for any key in the app info file; an absent or undecryptable
     * entry gives 0.
     */
    fun getErrorCount(key: String): Int {
        val spf = context.resources.getString(R.string.appInfoSpfFileName)
        val prefs = getPrefs(spf)
        val encrypted = prefs.getString(key, null) ?: return 0
        val decrypted = cryptor!!.decrypt(secretKey, encrypted) ?: return 0
        return decrypted.toInt()
    }

    /**
     * True from the third recorded failure on: a stored 2 gives false, 3 gives true.
     */
    fun isOtpErrorLimitExceeded(): Boolean {
        return getErrorCount(context.resources.getString(R.string.spfOTPErrorCount5Min)) >= 3
    }

    /**
     * Applies the same threshold of 3 to the 24-hour counter.
     */
    fun isOtpRequestLimitExceeded(): Boolean {
        return getErrorCount(context.resources.getString(R.string.spfOTPErrorCount24Hr)) >= 3
    }

    /**
     * Clears the error time, zeroes both counters and sets status 1 through four separate apply
     * calls; each write is visible to reads in this process at once.
     */
    fun resetOtpState() {
        saveOtpErrorTime(0L)
        resetFiveMinuteErrorCount()
        putEncryptedPref(
            context.resources.getString(R.string.appInfoSpfFileName),
            context.resources.getString(R.string.spfOTPErrorCount24Hr),
            "0",
            secretKey
        )
        saveOtpStatus(1)
    }

    fun resetFiveMinuteErrorCount() {
        putEncryptedPref(
            context.resources.getString(R.string.appInfoSpfFileName),
            context.resources.getString(R.string.spfOTPErrorCount5Min),
            "0",
            secretKey
        )
    }

    /**
     * Returns [width, height] in pixels for the current orientation; computeDialogSize takes min
     * and max of them so its sizes do not depend on orientation.
     */
    fun getScreenSize(): IntArray {
        val metrics = context.resources.displayMetrics
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }

    /**
     * MODE_PRIVATE keeps the file readable by this app only.
     */
    fun getPrefs(spfFileName: String): SharedPreferences {
        return context.getSharedPreferences(spfFileName, Context.MODE_PRIVATE)
    }

    /**
     * Expiry is the current time plus 3600000 ms, one hour. It is stored with the token in a
     * single edit, so both change together.
     */
    fun saveLoginToken(context: Context, token: String, tokenExpTime: String?) {
        val expTime = (System.currentTimeMillis() + 3600000).toString()
        putEncryptedPrefs(
            context.resources.getString(R.string.apiLoginSpfFileName),
            arrayOf(
                context.resources.getString(R.string.spfApiToken),
                context.resources.getString(R.string.spfExpTime)
            ),
            arrayOf(token, expTime),
            secretKey
        )
    }

    fun saveCustomerStatus(status: Int) {
        putEncryptedPref(
            context.resources.getString(R.string.apiLoginSpfFileName),
            context.resources.getString(R.string.spfCustomerStatus),
            status.toString(),
            secretKey
        )
    }

    /**
     * Stored as a decimal string and read back by getKeyStatus.
     */
    fun saveOtpStatus(status: Int) {
        putEncryptedPref(
            context.resources.getString(R.string.appInfoSpfFileName),
            context.resources.getString(R.string.spfOTPStatus),
            status.toString(),
            secretKey
        )
    }

    /**
     * resetOtpState writes 0 here.
     */
    fun saveOtpErrorTime(errorTime: Long) {
        putEncryptedPref(
            context.resources.getString(R.string.appInfoSpfFileName),
            context.resources.getString(R.string.spfOTPErrorTime),
            errorTime.toString(),
            secretKey
        )
    }

    fun saveRequestOtpType(otpType: Int) {
        putEncryptedPref(
            context.resources.getString(R.string.appInfoSpfFileName),
            context.resources.getString(R.string.spfRequestOTPType),
            otpType.toString(),
            secretKey
        )
    }

    /**
     * Maps the first four entries of the resource array to four preference keys by index, so the
     * array must hold at least four entries. Keys absent from the JSON leave their old values
     * untouched, and all present ones are applied in one edit.
     */
    fun saveCompanySettings(settingJsonObj: JSONObject) {
        val keys = context.resources.getStringArray(R.array.companySettingJsonResultHeader)
        val dbColumns = arrayOf(
            context.resources.getString(R.string.spfSettingAbout),
            context.resources.getString(R.string.spfSettingContact),
            context.resources.getString(R.string.spfSettingProduct),
            context.resources.getString(R.string.spfSettingExpireText)
        )
        val prefs = getPrefs(context.resources.getString(R.string.settingLabelsSpfFileName))
        val editor = prefs.edit()
        for (i in 0..3) {
            if (settingJsonObj.has(keys[i])) {
                val plainText = settingJsonObj.getString(keys[i])
                val encryptedText = cryptor!!.encrypt(secretKey, plainText)
                editor.putString(dbColumns[i], encryptedText)
            }
        }
        editor.apply()
    }

    /**
     * If either value is null or empty, both entries are removed, since putString with null
     * removes a key. commit writes synchronously, so loadCustomerCredentials sees null right
     * after. Otherwise both values are encrypted in one edit.
     */
    fun saveCustomerCredentials(context: Context, phone: String?, password: String?) {
        val spf = context.resources.getString(R.string.appInfoSpfFileName)
        val phoneKey = context.resources.getString(R.string.spfVCustomerPh)
        val passwordKey = context.resources.getString(R.string.spfVCustomerPswd)

        if (phone.isNullOrEmpty() || password.isNullOrEmpty()) {
            val editor = getPrefs(spf).edit()
            editor.putString(phoneKey, null)
            editor.putString(passwordKey, null)
            editor.commit()
        } else {
            putEncryptedPrefs(spf, arrayOf(phoneKey, passwordKey), arrayOf(phone, password), secretKey)
        }
    }

    /**
     * Stores the current epoch milliseconds, encrypted, in the listener preference file.
     */
    fun saveLastVersionCheckTime(context: Context) {
        putEncryptedPref(
            context.resources.getString(R.string.appListenerSpfFileName),
            context.resources.getString(R.string.spfLastVersionCheckTime),
            System.currentTimeMillis().toString(),
            secretKey
        )
    }

    fun decodeSampledBitmap(imgBytes: ByteArray, reqWidth: Int, reqHeight: Int): Bitmap {
        val options = BitmapFactory.Options()
        // This bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.size, options)

        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        // Doubles the sample size while half the image, divided by it, still exceeds both targets.
        // Example: 2000 high by 1000 wide, requested 400 by 200, halves to 1000 by 500; sizes 1
        // and 2 pass, while at 4 the height gives 250, which is not above 400. So inSampleSize is
        // 4 and the decode is about 500 by 250.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }

        options.inSampleSize = inSampleSize
        // Equal density values of 1 give a scale ratio of 1, so only inSampleSize changes the
        // size.
        options.inScaled = true
        options.inTargetDensity = 1
        options.inDensity = 1
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.size, options)
    }

    /**
     * rootFilePath and fileName are joined without a separator, so rootFilePath needs a trailing
     * slash. The bitmap is re-encoded as PNG, which is lossless, so quality 100 has no effect. Any
     * existing file is overwritten. Returns the path, or null on any exception.
     */
    fun saveBitmapToFile(bitmap: Bitmap, rootFilePath: String, fileName: String): String? {
        return try {
            val buffer = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer)
            val imgBytes = buffer.toByteArray()

            val folder = File(rootFilePath)
            if (!folder.exists()) {
                folder.mkdirs()
            }
            val file = File("$rootFilePath$fileName")
            if (!file.exists()) {
                file.createNewFile()
            }

            FileOutputStream(file).use { stream ->
                stream.write(imgBytes)
                stream.flush()
            }
            file.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Decrypts the company-specific asset under i/; the result feeds both init and getCompanyInfo.
     */
    fun loadEncryptedConfig(context: Context): String? {
        val companyId = context.resources.getString(R.string.companyID)
        val assetPath = "i/auc_$companyId.utba"
        // The decryption key is the base package name plus the company id, reversed
        return cryptor!!.decrypt(
            StringBuffer(
                "${context.resources.getString(R.string.base_pkg)}$companyId"
            ).reverse().toString(),
            readAssetFile(assetPath)
        )
    }

    /**
     * Returns null only when either encrypted entry is missing; an element can still be null if
     * its decryption returns null.
     */
    fun loadCustomerCredentials(context: Context): Array<String?>? {
        val prefs = getPrefs(context.resources.getString(R.string.appInfoSpfFileName))
        val phEnc = prefs.getString(context.resources.getString(R.string.spfVCustomerPh), null)
        val pswdEnc = prefs.getString(context.resources.getString(R.string.spfVCustomerPswd), null)
        if (phEnc == null || pswdEnc == null) {
            return null
        }
        return arrayOf(
            cryptor!!.decrypt(secretKey, phEnc),
            cryptor!!.decrypt(secretKey, pswdEnc)
        )
    }

    /**
     * Null or unknown table names fall back to the general folder. The name is appended straight
     * to baseLocalImagePath, so any separator has to come from the resource value.
     */
    fun getLocalImageFolder(tableName: String?): String {
        val folderName = when (tableName) {
            "tbl_app_setting" -> context.resources.getString(R.string.localImageFolder_AppSetting)
            "tbl_app_setting_attach" -> context.resources.getString(R.string.localImageFolder_AppSettingPhoto)
            "tbl_contact_attach" -> context.resources.getString(R.string.localImageFolder_ContactPhoto)
            "tbl_company" -> context.resources.getString(R.string.localImageFolder_Company)
            "tbl_contact" -> context.resources.getString(R.string.localImageFolder_Contact)
            else -> context.resources.getString(R.string.localImageFolder_General)
        }
        return "$baseLocalImagePath$folderName"
    }

    /**
     * Builds prefix, then priority, then "_", then the base name. Example: "/img/pic.jpg" with
     * size 2 and priority "7" gives "th_7_pic". Without a slash or without a dot the name part is
     * empty ("pic.jpg" gives "th_7_"). Sizes other than 1, 2, 4 and 5 get no prefix.
     */
    fun buildImageFileName(rawImgName: String, imgSize: Int, imgIDPriority: String): String {
        if (rawImgName.isEmpty()) {
            return ""
        }
        val lastSlash = rawImgName.lastIndexOf("/")
        val lastDot = rawImgName.lastIndexOf(".")
        val imgName = if (lastSlash >= 0 && lastDot >= 0) {
            rawImgName.substring(lastSlash + 1, lastDot)
        } else {
            ""
        }
        val prefix = when (imgSize) {
            1 -> "l_"
            2 -> "th_"
            4 -> "d_"
            5 -> "b_"
            else -> ""
        }
        return "$prefix$imgIDPriority" + "_" + imgName
    }

    /**
     * Reads the whole file into memory, sized by available(), and decodes it sampled to reqSize as
     * [width, height]. Every failure, including a null reqSize, is caught and leaves the result
     * null.
     */
    fun loadBitmap(imgLink: String, reqSize: IntArray?): Bitmap? {
        if (imgLink.isEmpty()) {
            return null
        }
        var bitmap: Bitmap? = null
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(imgLink)
            val imgBytes = ByteArray(fis.available())
            fis.read(imgBytes)
            bitmap = decodeSampledBitmap(imgBytes, reqSize!![0], reqSize[1])
        } catch (e3: FileNotFoundException) {
            e3.printStackTrace()
        } catch (e2: IOException) {
            e2.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fis?.close()
            } catch (e22: IOException) {
                e22.printStackTrace()
            }
        }
        return bitmap
    }

    /**
     * Keeps the requested width and scales the height by the same ratio: 600×400 fitted to width
     * 300 gives ratio 0.5 and [300, 200]. A null bitmap returns reqSize unchanged.
     */
    fun scaleToWidth(bitmap: Bitmap?, reqSize: IntArray): IntArray {
        if (bitmap == null) {
            return reqSize
        }
        val ratio = reqSize[0].toFloat() / bitmap.width.toFloat()
        return intArrayOf(reqSize[0], (bitmap.height.toFloat() * ratio).toInt())
    }

    /**
     * Sizes derive from the shorter screen side. For a 1080×2340 screen: type 1 gives 162×162,
     * type 2 gives WRAP_CONTENT by 302, type 5 gives 1080×594, type 7 gives 540 by WRAP_CONTENT,
     * type 8 gives 1080 by (2340 minus the status bar), and any other type gives 1080×0.
     */
    fun computeDialogSize(type: Int): IntArray {
        val screen = getScreenSize()
        var width = minOf(screen[0], screen[1])
        var height = ViewGroup.LayoutParams.WRAP_CONTENT

        when (type) {
            1 -> {
                val size = width * 15 / 100
                width = size
                height = size
            }

            2 -> {
                height = width * 28 / 100
                width = ViewGroup.LayoutParams.WRAP_CONTENT
            }

            5 -> {
                height = width * 55 / 100
            }

            7 -> {
                width /= 2
            }

            8 -> {
                height = maxOf(screen[0], screen[1])
                // The status bar height is looked up as a platform dimen; if the id is not found,
                // nothing is subtracted.
                val statusBarId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
                val statusBarHeight = if (statusBarId > 0) context.resources.getDimensionPixelSize(statusBarId) else 0
                height -= statusBarHeight
            }

            else -> {
                height = 0
            }
        }

        return intArrayOf(width, height)
    }

    /**
     * Copies the asset into memory and decodes it as UTF-8; any failure is logged, and an empty
     * string is returned.
     */
    fun readAssetFile(fileName: String): String {
        var result = ""
        try {
            val input = context.assets.open(fileName)
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(1)
            while (input.read(buffer) != -1) {
                output.write(buffer)
            }
            result = String(output.toByteArray(), Charsets.UTF_8)
            input.close()
            output.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Draws 20 characters from a 62-symbol pool of ASCII letters and digits.
     */
    fun generateRandomCode(): String {
        val charPool = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        return (1..20)
            .map { charPool.random() }
            .joinToString("")
    }

    fun getCompanyInfo(context: Context, isGoogle: Boolean): String {
        val config = loadEncryptedConfig(context)!!
        return Regex(lineSeparator).split(
            config.trim()
        )[if (isGoogle) 8 else 4]
    }

    /**
     * No active network gives false. Otherwise the device counts as connected only when the state
     * is exactly CONNECTED, so CONNECTING counts as offline.
     */
    fun isNetworkConnected(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (cm.activeNetworkInfo == null) {
            return false
        }
        val info = cm.activeNetworkInfo as NetworkInfo
        return info.state == NetworkInfo.State.CONNECTED
    }

    /**
     * The current version is the constant 7, and input that is not numeric becomes 0 and yields
     * false. Because "7" has no dot, the integer path runs: "8" gives true, while "7" or "6" give
     * false.
     */
    fun isNewerVersion(newVersion: String): Boolean {
        val latest = try {
            newVersion.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
        val current = try {
            "7".toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
        return if ("7".contains(".") && newVersion.contains(".")) {
            "7".compareTo(newVersion) < 0
        } else {
            current > 0 && latest > 0 && latest > current
        }
    }

    /**
     * Matches only when both stored values and the input are non-empty, and it compares normalized
     * forms. Stored "09123456789" and input "+959123456789" both reduce to "123456789".
     */
    fun isStoredPhone(phoneNumber: String?): Boolean {
        val credentials = loadCustomerCredentials(context) ?: return false
        if (!credentials[0].isNullOrEmpty() && !credentials[1].isNullOrEmpty() && !phoneNumber.isNullOrEmpty()) {
            return normalizePhone(credentials[0]!!) == normalizePhone(phoneNumber)
        }
        return false
    }

    /**
     * Strips only the first matching prefix. The generic "+" check comes after the specific ones,
     * so they take priority. "~" cuts everything up to its first occurrence, so "ab~123" gives
     * "123". Any other input is only trimmed.
     */
    fun normalizePhone(rawPhone: String): String {
        var phone = rawPhone
        if (phone.startsWith("09")) {
            phone = phone.substring(phone.indexOf("09") + 2, phone.length)
        } else if (phone.startsWith("+9509")) {
            phone = phone.substring(phone.indexOf("+9509") + 5, phone.length)
        } else if (phone.startsWith("+959")) {
            phone = phone.substring(phone.indexOf("+959") + 4, phone.length)
        } else if (phone.startsWith("+")) {
            phone = phone.substring(phone.indexOf("+") + 1, phone.length)
        } else if (phone.contains("~")) {
            phone = phone.substring(phone.indexOf("~") + 1, phone.length)
        }
        return phone.trim()
    }

    /**
     * The message view is looked up after show() because the dialog's layout is only in place once
     * it is shown. A null message throws.
     */
    fun showWaitDialog(context: Context, message: String?): Dialog {
        val builder = AlertDialog.Builder(context, R.style.WaitDialogDefault)
        builder.setView(R.layout.wait_screen)
        builder.setCancelable(false)

        val dialog = builder.create()
        dialog.show()

        val messageView = dialog.findViewById<TextView>(R.id.txtWaitMessage)
        // Characters in the 4096..4247 range are shifted by the font's character offset
        val text = buildString {
            for (ch in message!!) {
                val code = ch.code
                append(
                    (if (code > 4247 || code < 4096) code else code + FontConfig.charOffset).toChar()
                )
            }
        }
        messageView.text = text
        messageView.typeface = typeface
        return dialog
    }

    /**
     * Builds the dialog and wires its views once. Each later call only resets the title, the
     * image, the code text and the input mode.
     */
    fun prepareOtpDialog(activity: Activity, width: Int) {
        if (otpDialog == null) {
            otpDialog = Dialog(activity, R.style.WaitDialogTheme)
            val dialog = otpDialog!!

            val window = dialog.window!!
            // requestFeature has to come before setContentView, or the window throws.
            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setGravity(Gravity.CENTER)
            window.setContentView(R.layout.otp)
            dialog.setCanceledOnTouchOutside(false)

            // Height is 1.5 times the width with integer division: 600 gives 900, 601 gives 901.
            val height = width / 2 + width
            window.setLayout(width, height)

            val codeEditText = dialog.findViewById<EditText>(R.id.OTPTxtCode)
            val timerTextView = dialog.findViewById<TextView>(R.id.OTPLblTimer)
            val sendButton = dialog.findViewById<TextView>(R.id.OTPLblSend)
            val mainLayout = dialog.findViewById<RelativeLayout>(R.id.OTPRlMain)

            val bgColor = ContextCompat.getColor(activity, R.color.white)
            val radiusPx = activity.resources.getDimension(R.dimen.dimen_10).toInt()

            val drawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(bgColor)
                if (radiusPx > 0) {
                    cornerRadius = radiusPx.toFloat()
                }
                setBounds(0, 0, 0, 0)
            }
            mainLayout.background = drawable

            // Below API 26 (O), the typeface is assigned to each text view by hand.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                dialog.findViewById<TextView>(R.id.OTPLblTitle).typeface = typeface
                dialog.findViewById<TextView>(R.id.OTPLblCenterTitle).typeface = typeface
                dialog.findViewById<TextView>(R.id.OTPLblInfo).typeface = typeface
                dialog.findViewById<TextView>(R.id.OTPLblCode).typeface = typeface
                codeEditText.typeface = typeface
                timerTextView.typeface = typeface
                sendButton.typeface = typeface
            }

            // The watcher is attached inside this once-only block, so repeated calls do not stack
            // watchers.
            codeEditText.addTextChangedListener(
                SubmitButtonWatcher(
                    sendButton,
                    timerTextView,
                    activity
                )
            )
        }

        val dialog = otpDialog!!
        val titleView = dialog.findViewById<TextView>(R.id.OTPLblTitle)
        val codeEditText = dialog.findViewById<EditText>(R.id.OTPTxtCode)

        if (titleView.visibility != View.VISIBLE) {
            titleView.visibility = View.VISIBLE
        }

        val imageView = dialog.findViewById<ImageView>(R.id.OTPImgV)
        imageView.visibility = View.GONE

        codeEditText.text.clear()
        applyInputMode(codeEditText, false, InputType.TYPE_CLASS_NUMBER)
    }

    /**
     * Shows the code entry state with the timer visible and the submit button hidden; the
     * countdown itself starts only with startOtpTimer.
     */
    fun showOtpVerify(activity: Activity, width: Int): Dialog {
        prepareOtpDialog(activity, width)

        val dialog = otpDialog!!
        val textColor = ContextCompat.getColor(activity, R.color.black)

        val centerTitle = dialog.findViewById<TextView>(R.id.OTPLblCenterTitle)
        centerTitle.text = activity.resources.getString(R.string.otpVerifyMobileTitle)
        centerTitle.visibility = View.VISIBLE
        dialog.findViewById<TextView>(R.id.OTPLblCode).visibility = View.VISIBLE

        val codeEditText = dialog.findViewById<EditText>(R.id.OTPTxtCode)
        codeEditText.visibility = View.VISIBLE

        val infoTextView = dialog.findViewById<TextView>(R.id.OTPLblInfo)
        infoTextView.setTextColor(textColor)
        val codeTextView = dialog.findViewById<TextView>(R.id.OTPLblCode)
        codeTextView.setTextColor(textColor)

        infoTextView.text = activity.resources.getString(R.string.otpSendInform)
        codeTextView.text = activity.resources.getString(R.string.otpCodeLabel)
        dialog.findViewById<TextView>(R.id.OTPLblTimer).visibility = View.VISIBLE

        val sendButton = dialog.findViewById<TextView>(R.id.OTPLblSend)
        sendButton.text = activity.resources.getString(R.string.btnSubmitText)
        sendButton.visibility = View.GONE

        return dialog
    }

    /**
     * Schedules fixed-delay ticks, from 0 ms and then every 1000 ms, on the Timer's own thread.
     * OtpTimerTask forwards each tick to the main looper, where views may be touched.
     */
    fun startOtpTimer() {
        if (::otpTimer.isInitialized) {
            otpTimer.cancel()
        }
        val dialog = otpDialog!!
        val codeTextView = dialog.findViewById<TextView>(R.id.OTPLblCode)
        val otpEditText = dialog.findViewById<EditText>(R.id.OTPTxtCode)
        val timerTextView = dialog.findViewById<TextView>(R.id.OTPLblTimer)
        val errorMessage =
            context.resources.getString(R.string.otpCodeErrorCountExceeds)

        if (timerTextView.visibility != View.VISIBLE) {
            timerTextView.visibility = View.VISIBLE
        }
        otpTimer = Timer()
        otpTimer.schedule(
            OtpTimerTask(
                Handler(Looper.getMainLooper()),
                this,
                timerTextView,
                otpEditText,
                codeTextView,
                errorMessage
            ),
            0L,
            1000L
        )
    }

    /**
     * Switches the dialog to the request-limit state: a warning image, a message and a Back
     * button, with code entry and timer hidden.
     */
    fun showOtpRequestExceeded(activity: Activity, width: Int): Dialog {
        prepareOtpDialog(activity, width)
        // The code's countdown would turn Back into Resend when it ends.
        if (::otpTimer.isInitialized) otpTimer.cancel()

        val dialog = otpDialog!!
        val imageView = dialog.findViewById<ImageView>(R.id.OTPImgV)
        val centerTitle = dialog.findViewById<TextView>(R.id.OTPLblCenterTitle)
        val infoTextView = dialog.findViewById<TextView>(R.id.OTPLblInfo)
        val sendButton = dialog.findViewById<TextView>(R.id.OTPLblSend)

        imageView.visibility = View.VISIBLE
        imageView.setImageResource(R.drawable.exclamation)
        centerTitle.text = activity.resources.getString(R.string.otpVerityMobileFail)
        if (centerTitle.visibility != View.VISIBLE) {
            centerTitle.visibility = View.VISIBLE
        }

        infoTextView.setTextColor(ContextCompat.getColor(activity, R.color.black))
        infoTextView.text = activity.resources.getString(R.string.otpRequestCountExceed)
        dialog.findViewById<TextView>(R.id.OTPLblCode).visibility = View.GONE
        dialog.findViewById<EditText>(R.id.OTPTxtCode).visibility = View.GONE
        dialog.findViewById<TextView>(R.id.OTPLblTimer).visibility = View.GONE
        sendButton.text = "Back"
        sendButton.visibility = View.VISIBLE

        return dialog
    }

    /**
     * Switches to the request-prompt state, with no code entry or timer and a get-OTP button.
     */
    fun showOtpRequestInform(activity: Activity, width: Int): Dialog {
        prepareOtpDialog(activity, width)

        val dialog = otpDialog!!
        dialog.findViewById<TextView>(R.id.OTPLblCenterTitle).visibility = View.GONE
        dialog.findViewById<EditText>(R.id.OTPTxtCode).visibility = View.GONE

        val infoTextView = dialog.findViewById<TextView>(R.id.OTPLblInfo)
        val codeTextView = dialog.findViewById<TextView>(R.id.OTPLblCode)
        val sendButton = dialog.findViewById<TextView>(R.id.OTPLblSend)
        val textColor = ContextCompat.getColor(activity, R.color.black)

        infoTextView.setTextColor(textColor)
        codeTextView.setTextColor(textColor)

        infoTextView.text = activity.resources.getString(R.string.otpRequestInform)
        codeTextView.text = activity.resources.getString(R.string.otpSMSInform)
        codeTextView.visibility = View.VISIBLE
        dialog.findViewById<TextView>(R.id.OTPLblTimer).visibility = View.GONE

        sendButton.text = activity.resources.getString(R.string.btnGetOTPText)
        sendButton.visibility = View.VISIBLE

        return dialog
    }

    /**
     * Minutes always get a leading 0, and seconds are zero-padded: 125000 gives "02 : 05", and
     * 300000 gives "05 : 00".
     */
    fun formatRemainingTime(): String {
        val minutes = remainingMillis / 1000 / 60
        val seconds = remainingMillis / 1000 % 60
        val builder = StringBuilder("0").append(minutes)
        if (seconds < 10) {
            builder.append(" : 0")
        } else {
            builder.append(" : ")
        }
        builder.append(seconds)
        return builder.toString()
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory map at once, so reads through
     * getPrefs in this process see the new value.
     */
    fun putEncryptedPref(fileName: String, key: String?, value: String?, secret: String?) {
        val prefs = getPrefs(fileName)
        val editor = prefs.edit()
        editor.putString(key, cryptor.encrypt(secret, value))
        editor.apply()
    }

    /**
     * Keys and values pair by index in one edit, so values needs at least keys.size entries.
     */
    fun putEncryptedPrefs(
        fileName: String,
        keys: Array<String>,
        values: Array<String?>,
        secret: String
    ) {
        val prefs = getPrefs(fileName)
        val editor = prefs.edit()
        for (i in keys.indices) {
            editor.putString(keys[i], cryptor.encrypt(secret, values[i]))
        }
        editor.apply()
    }

    /**
     * Empty input gives 0; otherwise parse throws ParseException when the text does not match.
     * Locale.ENGLISH fixes month and day names, and without useGmt the device's default time zone
     * applies.
     */
    fun parseDate(dateTime: String, pattern: String, useGmt: Boolean): Long {
        if (dateTime.isEmpty()) {
            return 0L
        }
        val format: DateFormat = SimpleDateFormat(pattern, Locale.ENGLISH)
        if (useGmt) {
            format.timeZone = TimeZone.getTimeZone("GMT")
        }
        return format.parse(dateTime).time
    }

    /**
     * 0 gives an empty string, mirroring the empty-to-0 rule in parseDate.
     */
    fun formatDate(pattern: String, timeMillis: Long, useGmt: Boolean): String {
        if (timeMillis == 0L) {
            return ""
        }
        val format: DateFormat = SimpleDateFormat(pattern, Locale.ENGLISH)
        if (useGmt) {
            format.timeZone = TimeZone.getTimeZone("GMT")
        }
        val formatted = format.format(Date(timeMillis))
        return formatted
    }

    /**
     * Today at 23:59:59.000 in the device time zone.
     */
    fun getEndOfDayMillis(): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        calendar[Calendar.HOUR_OF_DAY] = 23
        calendar[Calendar.MINUTE] = 59
        calendar[Calendar.SECOND] = 59
        calendar[Calendar.MILLISECOND] = 0
        return calendar.timeInMillis
    }

    /**
     * The result of delete is not checked.
     */
    fun deleteFile(fileName: String) {
        val file = File(fileName)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * keyboardOnly true makes the field unfocusable, and false makes it focusable on touch again.
     * inputType is applied either way.
     */
    fun applyInputMode(editText: EditText, keyboardOnly: Boolean, inputType: Int) {
        val enabled = !keyboardOnly
        editText.isFocusable = enabled
        editText.isFocusableInTouchMode = enabled
        editText.inputType = inputType
    }

    /**
     * Runs on the Timer thread. Each tick posts a new OtpCountdownTask to the handler instead of
     * touching the views itself.
     */
    class OtpTimerTask(
        private val handler: Handler,
        private val owner: OtpManager,
        private val countdownView: TextView,
        private val otpInput: EditText,
        private val codeView: TextView,
        private val errorCodeText: String
    ) : TimerTask() {
        override fun run() {
            handler.post(OtpCountdownTask(owner, countdownView, otpInput, codeView, errorCodeText))
        }
    }
}
