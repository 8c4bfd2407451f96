package kr.co.allalin.qcheckv

import android.app.Application

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.io.ByteArrayOutputStream

import org.json.JSONArray
import org.json.JSONObject

import kr.co.allalin.qcheckv.Util.API
import kr.co.allalin.qcheckv.Util.DataPart

/**
 * The application: holds the logged-in member and the one Volley queue every request goes through.
 */
class App : Application() {
    /**
     * Set by setLoginInfo after login; null until then, which is what needLogin checks.
     */
    @JvmField
    var loginInfo: LoginActivity.LoginInfo? = null

    private lateinit var queue: RequestQueue

    override fun onCreate() {
        super.onCreate()
        instance = this
        // With the system property SERVER_PROPERTY set (e.g. "http://127.0.0.1:8080"), every
        // request's scheme and host are replaced by it; unset, URLs go out as written.
        queue = Volley.newRequestQueue(this, HurlStack(HurlStack.UrlRewriter { url ->
            System.getProperty(SERVER_PROPERTY)?.let { url.replaceFirst(Regex("^https?://[^/]+"), it.trimEnd('/')) } ?: url
        }))
    }

    fun getLoginInfo(): LoginActivity.LoginInfo? = loginInfo

    fun setLoginInfo(info: LoginActivity.LoginInfo?) {
        loginInfo = info
    }

    fun needLogin(): Boolean = loginInfo == null

    /**
     * GET without a body, POST with one.
     */
    fun jsonObjectRequest(url: String, json: JSONObject?, ok: (JSONObject) -> Unit, error: (VolleyError) -> Unit) =
        jsonObjectRequest(if (json == null) Request.Method.GET else Request.Method.POST, url, json, ok, error)

    fun jsonObjectRequest(method: Int, url: String, json: JSONObject?, ok: (JSONObject) -> Unit, error: (VolleyError) -> Unit) {
        queue.add(JsonObjectRequest(method, url, json, Response.Listener { ok(it) }, Response.ErrorListener { error(it) }))
    }

    fun jsonArrayRequest(url: String, json: JSONArray?, ok: (JSONArray?) -> Unit, error: (VolleyError) -> Unit) {
        val method = if (json == null) Request.Method.GET else Request.Method.POST
        queue.add(JsonArrayRequest(method, url, json, Response.Listener { ok(it) }, Response.ErrorListener { error(it) }))
    }

    /**
     * POSTs params and files as multipart/form-data; each file part carries its DataPart's file
     * name, type and bytes.
     */
    fun multiPartRequest(
        url: String,
        params: Map<String, String>,
        files: Map<String, DataPart>,
        ok: (NetworkResponse) -> Unit,
        error: (VolleyError) -> Unit
    ) {
        val boundary = "qcheckv-" + System.currentTimeMillis()
        queue.add(object : Request<NetworkResponse>(Method.POST, url, Response.ErrorListener { error(it) }) {
            override fun getBodyContentType() = "multipart/form-data; boundary=$boundary"

            override fun getBody(): ByteArray {
                val out = ByteArrayOutputStream()
                fun write(s: String) = out.write(s.toByteArray())
                params.forEach { (name, value) ->
                    write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
                }
                files.forEach { (name, part) ->
                    write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"; filename=\"${part.fileName}\"\r\n")
                    write("Content-Type: ${part.type}\r\n\r\n")
                    out.write(part.content)
                    write("\r\n")
                }
                write("--$boundary--\r\n")
                return out.toByteArray()
            }

            override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> =
                Response.success(response, HttpHeaderParser.parseCacheHeaders(response))

            override fun deliverResponse(response: NetworkResponse) = ok(response)
        })
    }

    /**
     * Calls back true only when the version file names a newer version than this app's; false
     * when it is the same or older, or can't be read.
     */
    fun update(callback: (Boolean) -> Unit) {
        queue.add(StringRequest(Request.Method.GET, API.VERSION_URL, Response.Listener { text ->
            val own = packageManager.getPackageInfo(packageName, 0).versionName
            callback(isNewer(text.trim(), own))
        }, Response.ErrorListener { callback(false) }))
    }

    private fun isNewer(latest: String, own: String): Boolean {
        val a = latest.split(".").map { it.toIntOrNull() ?: return false }
        val b = own.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    companion object {
        const val SERVER_PROPERTY = "qcheckv.server"

        lateinit var instance: App
    }
}
