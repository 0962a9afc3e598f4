/*
 * Groups unrelated helpers in one class and its companion. An instance acts as an HTTP
 * content-length strategy and keep-alive check, and gives fixed results for four small interfaces.
 * The companion holds shared instances and attribute arrays and turns a stored splash
 * configuration string into a launch intent for the splash screen; parseSplashParams feeds
 * parseKeyValuePairs, and buildSplashIntent calls parseSplashParams when it has no parsed values.
 * The companion also offers null checks that trim this class's frames from the stack trace before
 * throwing, plus binary searches, capacity rounding, and color and theme attribute helpers.
 */
package app.support

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

import com.google.android.material.behavior.SwipeDismissBehavior
import com.ut.dr.wai.R
import com.ut.dr.wai.ui.splash.SplashScreenActivity

import androidx.core.graphics.ColorUtils
import com.google.android.material.resources.MaterialAttributes
import config.FlagValues
import events.Listener
import factory.InstanceFactory
import app.imageload.OtpManager
import measurement.Resolver
import measurement.ValueSource
import queue.Node
import queue.CompletionState
import strings.Concat
import symbols.NamedMarker


import java.util.Arrays
import java.util.Locale
import java.util.TreeMap

import org.apache.http.HeaderElement
import org.apache.http.HeaderIterator
import org.apache.http.HttpConnection
import org.apache.http.HttpMessage
import org.apache.http.HttpResponse
import org.apache.http.HttpVersion
import org.apache.http.ParseException
import org.apache.http.ProtocolException
import org.apache.http.entity.ContentLengthStrategy
import org.apache.http.message.BasicTokenIterator
import org.apache.http.protocol.HttpContext

import retrofit2.Retrofit

/**
 * Each instance keeps no state of its own, so the shared companion instances behave the same as a
 * new one.
 */
open class AppHelper : ContentLengthStrategy, InstanceFactory, Resolver, ValueSource {
    override fun get(): Any {
        return FlagValues.instance().value()
    }

    /**
     * Returns null for every pair of arguments.
     */
    override fun lookup(first: String?, second: String?): String? {
        return null
    }

    /**
     * Builds a new, empty TreeMap on each call, so callers never share one map.
     */
    override fun create(): Any {
        return TreeMap<Any, Any>()
    }

    /**
     * Returns -2 for chunked bodies, -1 when the length is unknown or the body ends at connection
     * close, and otherwise the declared Content-Length; Transfer-Encoding takes precedence over
     * Content-Length.
     */
    override fun determineLength(message: HttpMessage?): Long {
        val checkedMessage = message ?: throw IllegalArgumentException("HTTP message may not be null")
        val strict = checkedMessage.params.isParameterTrue("http.protocol.strict-transfer-encoding")
        val transferEncoding = checkedMessage.getFirstHeader("Transfer-Encoding")
        val contentLength = checkedMessage.getFirstHeader("Content-Length")
        if (transferEncoding != null) {
            var elements: Array<HeaderElement>? =
                try {
                    transferEncoding.elements
                } catch (e: ParseException) {
                    throw ProtocolException(
                        "Invalid Transfer-Encoding header value: $transferEncoding",
                        e,
                    )
                }
            // Strict mode rejects any named coding other than chunked or identity, so "gzip,
            // chunked" throws here even though chunked comes last.
            if (strict) {
                for (element in elements!!) {
                    val name = element.name
                    if (name != null && name.length > 0 && !name.equals(
                            "chunked",
                            ignoreCase = true,
                        ) && !name.equals("identity", ignoreCase = true)
                    ) {
                        throw ProtocolException(
                            "Unsupported transfer encoding: $name",
                        )
                    }
                }
            }
            val length = elements!!.size
            // The whole header value is compared, so only a plain "identity" gives -1 at this
            // point.
            if ("identity".equals(transferEncoding.value, ignoreCase = true)) {
                return -1
            }
            // Chunked must be the last coding; "gzip, chunked" gives -2, while "chunked, gzip"
            // falls through and gives -1, or throws in strict mode.
            if (length > 0 && "chunked".equals(
                    elements[length - 1].name,
                    ignoreCase = true,
                )
            ) {
                return -2
            }
            return if (strict) {
                throw ProtocolException(
                    "Chunk-encoding must be the last one applied",
                )
            } else -1
        } else if (contentLength != null) {
            val headers = checkedMessage.getHeaders("Content-Length")
            if (strict && headers.size > 1) {
                throw ProtocolException(
                    "Multiple content length headers",
                )
            }
            // Walks the headers from last to first and keeps the first value that parses; with
            // ["10", "abc"] outside strict mode, "abc" is skipped and 10 is returned.
            var index = headers.size - 1
            var length: Long = -1
            while (true) {
                if (index >= 0) {
                    val header = headers[index]
                    try {
                        length = java.lang.Long.parseLong(header.value)
                        break
                    } catch (e: NumberFormatException) {
                        if (strict) {
                            throw ProtocolException(
                                "Invalid content length: " + header.value,
                            )
                        }
                        index--
                        continue
                    }
                } else {
                    break
                }
            }
            // A value that parses but is negative, such as "-5", also ends the loop and is
            // reported as -1.
            return if (length >= 0) {
                length
            } else -1
        } else {
            return -1
        }
    }

    /**
     * Gives the verdict only from the connection state, the body framing, the Connection or
     * Proxy-Connection tokens and the protocol version; it changes nothing.
     */
    fun isKeepAlive(response: HttpResponse, context: HttpContext): Boolean {
        var keepAlive = false
        val connection = context.getAttribute("http.connection") as HttpConnection?
        if (connection != null && !connection!!.isOpen) {
            return false
        }
        val entity = response.entity
        val protocolVersion = response.statusLine.protocolVersion
        // A body with no declared length can only end when the connection closes, unless it is
        // chunked on a version newer than HTTP/1.0.
        if (entity != null && entity.contentLength < 0 && (!entity.isChunked || protocolVersion!!.lessEquals(HttpVersion.HTTP_1_0))) {
            return false
        }
        var headers: HeaderIterator = response.headerIterator("Connection")
        // Proxy-Connection is read only when the response carries no Connection header at all.
        if (!headers.hasNext()) {
            headers = response.headerIterator("Proxy-Connection")
        }
        if (headers.hasNext()) {
            try {
                val tokens = BasicTokenIterator(headers)
                keepAlive = false
                // A Close token wins wherever it appears, even after Keep-Alive, and a malformed
                // header counts as close.
                while (tokens.hasNext()) {
                    val token = tokens.nextToken()
                    if ("Close".equals(token, ignoreCase = true)) {
                        return false
                    }
                    if ("Keep-Alive".equals(token, ignoreCase = true)) {
                        keepAlive = true
                    }
                }
            } catch (e: ParseException) {
                return false
            }
            // Tokens with neither Close nor Keep-Alive, such as "Upgrade", fall through to the
            // version default below, so HTTP/1.1 still gives true.
            if (keepAlive) {
                return true
            }
        }
        // With no explicit token, reuse is the default only for versions newer than HTTP/1.0.
        return !protocolVersion!!.lessEquals(HttpVersion.HTTP_1_0)
    }

    /**
     * The fields below are shared by every caller in the process; the nullable ones are mutable
     * and start as null.
     */
    companion object {
        @JvmField
        var current: AppHelper? = null

        @JvmField
        var listener: Listener? = null

        @JvmField
        val instance = AppHelper()

        @JvmField
        var retrofit: Retrofit? = null

        /** Drawable container attributes.  */
        @JvmField
        val DRAWABLE_ATTRS = intArrayOf(
            android.R.attr.dither, android.R.attr.visible,
            android.R.attr.variablePadding, android.R.attr.constantSize, android.R.attr.enterFadeDuration,
            android.R.attr.exitFadeDuration
        )

        /** Attributes for drawable IDs.  */
        @JvmField
        val ID_DRAWABLE_ATTRS = intArrayOf(android.R.attr.id, android.R.attr.drawable)

        /** Attributes for transitions.  */
        @JvmField
        val TRANSITION_ATTRS = intArrayOf(
            android.R.attr.drawable, android.R.attr.toId, android.R.attr.fromId,
            android.R.attr.reversible
        )

        /**
         * Shared zero-length arrays that can be returned instead of allocating a new empty array
         * each time.
         */
        @JvmField
        val EMPTY_INTS = IntArray(0)

        @JvmField
        val EMPTY_OBJECTS = arrayOfNulls<Any>(0)

        @JvmField
        val primaryWrapper = PrimaryWrapper()
        @JvmField
        val secondaryWrapper = SecondaryWrapper()
        @JvmField
        val secondaryInstance = AppHelper()
        @JvmField
        val tertiaryInstance = AppHelper()

        @JvmField
        val RESERVED_ANALYTICS_KEYS = arrayOf(
            "firebase_last_notification",
            "first_open_time",
            "first_visit_time",
            "last_deep_link_referrer",
            "user_id",
            "last_advertising_id_reset",
            "first_open_after_install",
            "lifetime_user_engagement",
            "session_user_engagement",
            "non_personalized_ads",
            "ga_session_number",
            "ga_session_id",
            "last_gclid",
            "session_number",
            "session_id"
        )

        @JvmField
        val ABBREVIATED_ANALYTICS_KEYS = arrayOf(
            "_ln",
            "_fot",
            "_fvt",
            "_ldl",
            "_id",
            "_lair",
            "_fi",
            "_lte",
            "_se",
            "_npa",
            "_sno",
            "_sid",
            "_lgclid",
            "_sno",
            "_sid"
        )

        @JvmField
        val CONDITION_FALSE = NamedMarker("CONDITION_FALSE")


        /**
         * Returns null when the stored text is missing or does not have exactly five parts, each
         * carrying its own label in the order BG_COLOR, CANCEL, MAX_SHOW, DURATION, ALLOW_TOUCH.
         */
        @JvmStatic
        fun parseSplashParams(otpManager: OtpManager, paramSplashJsonKey: String?): Array<String>? {

            val jsonSplashParam = otpManager.database.getImgTxtByName(paramSplashJsonKey, false) ?: return null

            // Parsing - Splash Params
            var splashParams = jsonSplashParam.uppercase(Locale.ROOT)
            // Text is uppercased first, so labels and separators match in any case; only one
            // trailing separator is cut, so an empty part can still be left in the middle.
            if (splashParams.endsWith("<BR>")) {
                splashParams = splashParams.substring(0, splashParams.lastIndexOf("<BR>"))
            }
            val splashParams2 =
                Regex("\\<BR>").split(splashParams)
            val splashParamsLabels = arrayOf(
                "BG_COLOR:",
                "CANCEL:",
                "MAX_SHOW:",
                "DURATION:",
                "ALLOW_TOUCH:"
            )
            var isValidSplashParams = !splashParams2.isEmpty()
            // Example:
            // "bg_color:#FF000000<br>cancel:yes<br>max_show:3<br>duration:2000<br>allow_touch:no"
            // passes, and the next step yields ["#FF000000", "YES", "3", "2000", "NO"].
            isValidSplashParams = if (isValidSplashParams && splashParams2.size == 5) {
                // each entry must contain the label at its position
                splashParams2.withIndex().all { (index, param) -> (param.indexOf(splashParamsLabels[index]) >= 0) }
            } else false
            if (!isValidSplashParams) return null

            return parseKeyValuePairs(
                splashParams2.toTypedArray(),
                splashParamsLabels
            )

        }

        /**
         * parsedParams takes precedence; otpManager is dereferenced only when parsedParams is
         * null.
         */
        @JvmStatic
        fun buildSplashIntent(activity: Activity, otpManager: OtpManager?, paramSplashJsonKey: String?, parsedParams: Array<String>?) :Intent {

            val splashParams = parsedParams ?: parseSplashParams(otpManager!!, paramSplashJsonKey)

            // applying default
            var paramSplashBgColor = Color.TRANSPARENT
            var paramSplashDuration = 3000L.toLong()
            var paramSplashAllowClose = true
            var paramSplashAllowTouch = true
            // parsing loaded
            if (splashParams != null) {
                // Indexes follow the label order; index 2, the MAX_SHOW value, is not read here.
                // An empty color keeps the transparent default, while a color Color.parseColor
                // cannot read or a non-numeric duration throws.
                if (splashParams[0].isNotEmpty()) paramSplashBgColor = Color.parseColor(splashParams[0])
                paramSplashDuration = splashParams[3].toLong()
                // Any value other than YES, after uppercasing, turns the option off, so "NO" and
                // "" both give false.
                paramSplashAllowClose = (splashParams[1].uppercase(Locale.getDefault()) == "YES")
                paramSplashAllowTouch = (splashParams[4].uppercase(Locale.getDefault()) == "YES")
            }

            // The extra keys come from string resources, so the splash screen must read them back
            // with the same resource strings.
            val splashIntent = Intent(activity, SplashScreenActivity::class.java)
            splashIntent.putExtra(activity.resources.getString(R.string.intentExtraSplashBgColor), paramSplashBgColor)
            splashIntent.putExtra(activity.resources.getString(R.string.intentExtraSplashDuration), paramSplashDuration)
            splashIntent.putExtra(activity.resources.getString(R.string.intentExtraSplashIsAllowCloseBtn), paramSplashAllowClose)
            splashIntent.putExtra(activity.resources.getString(R.string.intentExtraSplashIsAllowViewTouch), paramSplashAllowTouch)
            return splashIntent

        }

        /**
         * The foreground's own alpha is scaled rather than replaced; 0xFF0000FF with alpha 0.5
         * gives round(127.5) = 128 before it is composited over the background.
         */
        @JvmStatic
        fun blendColorAlpha(backgroundColor: Int, foregroundColor: Int, alpha: Float): Int {
            val alpha255 = Math.round(Color.alpha(foregroundColor) * alpha)
            val alphaForegroundColor = ColorUtils.setAlphaComponent(foregroundColor, alpha255)
            return ColorUtils.compositeColors(alphaForegroundColor, backgroundColor)
        }

        @JvmStatic
        fun applyEditorHint(
            connection: InputConnection?,
            editorInfo: EditorInfo,
            target: View
        ): InputConnection? {
            // Does nothing when there is no connection or the editor already has a hint, and
            // always hands back the same connection object.
            if (connection != null && editorInfo.hintText == null) {
                // take the hint from the nearest parent that provides one
                var hintTarget = target.parent
                // The walk stops at the first ancestor of type WithHint, or at the first parent that
                // is not a View.
                while (hintTarget is View) {
                    if (hintTarget is androidx.appcompat.widget.WithHint) {
                        editorInfo.hintText = hintTarget.hint
                        break
                    }
                    hintTarget = hintTarget.parent
                }
            }
            return connection
        }

        @JvmStatic
        fun unwrapCompletion(completion: Any): Node {
            // A CompletionState holding a node yields that node. Otherwise completion itself
            // must be a Node, or the cast throws.
            if (completion is CompletionState)
                completion.node?.let { return it }
            return completion as Node
        }

        /**
         * Shifts 0 to 4 up by one, giving 1 to 5; every other input, including negatives, maps to
         * 0.
         */
        @JvmStatic
        fun mapIndex(arg: Int) : Int {
            return when(arg) {
                0 -> 1
                1 -> 2
                2 -> 3
                3 -> 4
                4 -> 5
                else -> 0
            }
        }

        /**
         * For null appends just "null"; otherwise appends the simple class name, an opening brace
         * and the hex identity hash, for example "AppHelper{1b6d3586".
         */
        @JvmStatic
        fun appendClassAndHash(
            instance: Any?,
            builder: StringBuilder
        ) {
            val hashOrNull = ( if (instance == null) {
                "null"
            } else {
                val instanceClass: Class<*> = instance.javaClass
                var name = instanceClass.simpleName
                // Anonymous classes have an empty simple name, so the text after the last dot of
                // the full name is used, for example "Foo$1".
                if (name.length <= 0) {
                    name = instanceClass.name
                    val start = name.lastIndexOf('.')
                    if (start > 0) {
                        name = name.substring(start + 1)
                    }
                }
                builder.append(name)
                builder.append('{')
                Integer.toHexString(System.identityHashCode(instance))
            })
            builder.append(hashOrNull)
        }

        /**
         * Binary search over the first [size] elements; returns the index of [value],
         * or the inverted insertion point when it is absent.
         */
        @JvmStatic
        fun binarySearchInts(array: IntArray, size: Int, value: Int): Int {
            // The first size elements must be sorted ascending. Example: [1, 3, 5] searched for 4
            // ends with lo = 2 and returns -3, and inv() on that gives the insertion point 2 back.
            var lo = 0
            var hi = size - 1
            while (lo <= hi) {
                // Shifting the sum without sign keeps the midpoint correct even when lo + hi
                // overflows Int.
                val mid = (lo + hi).ushr(1)
                val midVal = array[mid]
                if (midVal < value) {
                    lo = mid + 1
                } else if (midVal > value) {
                    hi = mid - 1
                } else {
                    return mid
                }
            }
            return lo.inv()
        }

        /**
         * Binary search over the first [size] elements; returns the index of [value],
         * or the inverted insertion point when it is absent.
         */
        @JvmStatic
        fun binarySearchLongs(array: LongArray, size: Int, value: Long): Int {
            // With size 0 the loop never runs and the result is -1, meaning insert at index 0.
            var lo = 0
            var hi = size - 1
            while (lo <= hi) {
                val mid = (lo + hi).ushr(1)
                val midVal = array[mid]
                if (midVal < value) {
                    lo = mid + 1
                } else if (midVal > value) {
                    hi = mid - 1
                } else {
                    return mid
                }
            }
            return lo.inv()
        }

        /**
         * Returns 0 when the theme has no value for the attribute.
         */
        @JvmStatic
        fun resolveAttrData(context: Context, resId: Int): Int {
            val value = MaterialAttributes.resolve(context, resId)
            return value?.data ?: 0
        }

        /**
         * The view's class name is handed along to identify the component in the exception thrown
         * when the attribute cannot be resolved.
         */
        @JvmStatic
        fun resolveViewAttrData(v: View, resId: Int): Int {
            return MaterialAttributes.resolveOrThrow(v.context, resId, v.javaClass.canonicalName)
        }

        // IF the count of both not match, return null immediately.
        @JvmStatic
        fun parseKeyValuePairs(
            sourceArray: Array<String>,
            targetArray: Array<String>
        ): Array<String>? {
            if (sourceArray.size != targetArray.size)
                return null
            // Any part without its label makes the whole call return null, dropping values already
            // collected.
            val result = Array(sourceArray.size) { "" }
            for (index in sourceArray.indices) {
                if (!sourceArray[index].contains(targetArray[index])) {
                    return null
                } else {
                    // The search is case-sensitive and takes the first occurrence of the label;
                    // "DURATION: 2000" with label "DURATION:" yields "2000" after trimming.
                    val value = sourceArray[index].substring(
                        sourceArray[index].indexOf(
                            targetArray[index],
                            0,
                            false,
                        ) + targetArray[index].length
                    )
                    result[index] = value.trim()
                }
            }
            return result
        }

        /**
         * Returns the smallest threshold that fits, divided by 4. Example: 10 gives 40, which
         * passes 4 and 20 and fits under 52, so the result is 13. A product that overflows to a
         * negative value fits the first threshold and gives 1.
         */
        @JvmStatic
        fun roundUpCapacity4(initializedCapacity: Int): Int {
            val newCapacity = initializedCapacity.times(4)
            for (index in 4..31) {
                val r = (1 shl index) - 12
                if (newCapacity <= r) {
                    return r / 4
                }
            }
            return newCapacity / 4
        }

        /**
         * Same search with a factor of 8: 10 gives 80, which first fits under 116, so the result
         * is 14.
         */
        @JvmStatic
        fun roundUpCapacity8(initializedCapacity: Int): Int {
            val newCapacity = initializedCapacity.times(8)
            for (index in 4..31) {
                val r = (1 shl index) - 12
                if (newCapacity <= r) {
                    return r / 8
                }
            }
            return newCapacity / 8
        }

        /**
         * Trimming the trace first makes the reported stack start at the caller rather than inside
         * this helper.
         */
        @JvmStatic
        fun throwUninitializedProperty(propertyName: String?) {
            val message = Concat.surround("lateinit property ", propertyName, " has not been initialized")
            val exception = UninitializedPropertyAccessException(message)
            sanitizeStackTrace(exception)
            throw exception
        }

        /**
         * Throws IllegalStateException, while checkExpressionNotNull throws NullPointerException
         * with the same message.
         */
        @JvmStatic
        fun checkStateNotNull(value: Any?, expression: String?) {
            if (value == null) {
                val exception = IllegalStateException(Concat.concat(expression, " must not be null"))
                sanitizeStackTrace(exception)
                throw exception
            }
        }

        @JvmStatic
        fun checkExpressionNotNull(value: Any?, expression: String?) {
            if (value == null) {
                val exception = NullPointerException(Concat.concat(expression, " must not be null"))
                sanitizeStackTrace(exception)
                throw exception
            }
        }

        // Drops every frame up to and including the last one that belongs to this class.
        @JvmStatic
        fun sanitizeStackTrace(throwable: Throwable): Throwable {
            val name = AppHelper::class.java.name
            val stackTrace = throwable.stackTrace
            val length = stackTrace.size
            var lastIndex = -1
            for (index in 0 until length) {
                if (name == stackTrace[index].className.removeSuffix("\$Companion")) {
                    lastIndex = index
                }
            }
            lastIndex++
            throwable.stackTrace = Arrays.copyOfRange(stackTrace, lastIndex, length)
            return throwable
        }

        @JvmStatic
        fun throwNullValue() {
            val exception = KotlinNullPointerException()
            sanitizeStackTrace(exception)
            throw exception
        }

        @JvmStatic
        fun areEqual(first: Any?, second: Any?): Boolean {
            return if (first == null) second == null else first.equals(second)
        }

        @JvmStatic
        fun throwIfNull(value: Any?) {
            if (value == null) {
                val exception = NullPointerException()
                sanitizeStackTrace(exception)
                throw exception
            }
        }

        @JvmStatic
        fun checkNotNull(value: Any?, message: String?) {
            if (value == null) {
                val exception = NullPointerException(message)
                sanitizeStackTrace(exception)
                throw exception
            }
        }

        /**
         * Throws NullPointerException, while checkArgumentNotNull builds the same message but
         * throws IllegalArgumentException.
         */
        @JvmStatic
        fun checkParameterNotNull(value: Any?, parameterName: String?) {
            if (value == null) {
                val exception = NullPointerException(parameterNullMessage(parameterName))
                sanitizeStackTrace(exception)
                throw exception
            }
        }

        @JvmStatic
        fun checkArgumentNotNull(value: Any?, parameterName: String?) {
            if (value == null) {
                val exception = IllegalArgumentException(parameterNullMessage(parameterName))
                sanitizeStackTrace(exception)
                throw exception
            }
        }

        @JvmStatic
        fun checkRadix() {
            if (!IntRange(2, 36).contains(10)) {
                throw IllegalArgumentException("radix 10 was not in valid range " + IntRange(2, 36))
            }
        }

        /**
         * Compares instead of subtracting, so compareInts(Int.MIN_VALUE, 1) gives -1, where first
         * - second would wrap to a positive number.
         */
        @JvmStatic
        fun compareInts(first: Int, second: Int): Int {
            return if (first < second) -1 else if (first == second) 0 else 1
        }

        // Names the caller's caller, which received the null parameter.
        @JvmStatic
        fun parameterNullMessage(parameterName: String?): String {
            val element = Thread.currentThread().stackTrace[4]
            return "Parameter specified as non-null is null: method " + element.className + "." +
                element.methodName + ", parameter " + parameterName
        }

        /**
         * Identity is checked before equals, so two nulls or the same instance give true without a
         * call.
         */
        @JvmStatic
        fun objectsEqual(first: Any?, second: Any?): Boolean {
            return first === second || first != null && first.equals(second)
        }

        @JvmStatic
        fun charEquals(first: Char, second: Char, ignoreCase: Boolean): Boolean {
            if (first == second) {
                return true
            }
            if (!ignoreCase) {
                return false
            }
            // The second comparison, on lowercased uppercase forms, catches letters whose
            // uppercase forms differ but whose lowercase forms agree.
            val upperFirst = Character.toUpperCase(first)
            val upperSecond = Character.toUpperCase(second)
            return upperFirst == upperSecond ||
                Character.toLowerCase(upperFirst) == Character.toLowerCase(upperSecond)
        }
    }


    constructor()

    /**
     * Fading of the swiped view starts at 0.1 and ends at 0.6 of its width, and direction 0 is
     * SwipeDismissBehavior's start-to-end setting.
     */
    constructor(behavior: SwipeDismissBehavior<*>) : super() {
        behavior.setStartAlphaSwipeDistance(0.1f)
        val fraction = 0.6f
        behavior.setEndAlphaSwipeDistance(fraction)
        val gravity = 0
        behavior.setSwipeDirection(gravity)
    }

    class PrimaryWrapper

    class SecondaryWrapper
}
