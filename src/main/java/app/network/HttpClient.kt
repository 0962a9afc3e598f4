/*
 * Wraps Apache HttpClient for GET and JSON POST: both go through execute, which adds the
 * authorization header and turns any failure into null, and readBody turns a reply into text.
 */
package app.network

import android.content.Context
import app.sync.ApiResponse
import com.ut.dr.wai.R
import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.client.utils.URIBuilder
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.util.EntityUtils

/**
 * The app's calls to its server, each sent with the authorization header. Null stands for no
 * answer.
 */
class HttpClient(@JvmField val context: Context) {

    private fun execute(request: HttpRequestBase, token: String): HttpResponse? {
        // The header value is the type string, a space and the token, so type T with token abc
        // gives "T abc".
        request.setHeader(
            context.resources.getString(R.string.apiAuthorizationHeader),
            context.resources.getString(R.string.apiAuthorizationType) + " " + token
        )
        return try {
            // A new client per request, so no connections or cookies carry over between calls.
            DefaultHttpClient().execute(request)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun get(url: String, token: String, names: Array<String>, values: Array<String>): HttpResponse? {
        val uri = URIBuilder(url)
        // Names and values pair by index, so values needs at least as many entries; empty arrays
        // leave the URL as given.
        for (i in names.indices) {
            uri.addParameter(names[i], values[i])
        }
        return execute(HttpGet(uri.build()), token)
    }

    fun readBody(response: HttpResponse): String? {
        return try {
            // Reads the whole entity as UTF-8; a missing entity or a read error gives null.
            EntityUtils.toString(response.entity, "UTF-8")
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun post(url: String, json: String, token: String): ApiResponse? {
        val request = HttpPost(url)
        request.entity = StringEntity(json, ContentType.APPLICATION_JSON)
        val response = execute(request, token) ?: return null
        // Any status, error codes included, becomes an ApiResponse, so callers check statusCode;
        // null comes only from no response or no readable body.
        return ApiResponse(response.statusLine.statusCode, readBody(response) ?: return null)
    }
}
