/*
 * Collects an id and password, posts them to a manager endpoint, and on success fetches the member
 * number before storing the login in App and closing. The last used id is saved in the "prefs"
 * preferences under "memid" and prefilled on the next launch. The two requests run in sequence:
 * login's success callback starts getLoginInfo, and each request shows and dismisses its own
 * loading dialog.
 */
package kr.co.allalin.qcheckv

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import kr.co.allalin.qcheckv.Util.LoadingDialog
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    /**
     * isO2O is true only when the server's com_flag equals "1".
     */
    data class LoginInfo(val memId : String, val memNum : Int, val isO2O : Boolean)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val savedId = getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("memid", null)
        if (savedId != null) {
            findViewById<TextInputEditText>(R.id.idInput).setText(savedId)
        }

        val version = findViewById<TextView>(R.id.version)
        var ver = ""
        /**
         * If the package lookup throws, the version label is set to an empty string.
         */
        try {
            ver = "Ver " + packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
        }
        version.text = ver

        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            val id = findViewById<TextInputEditText>(R.id.idInput).text.toString()
            val pw = findViewById<TextInputEditText>(R.id.pwInput).text.toString()
            // An empty field sends no request; focus is posted so it is applied after the current
            // click handling finishes.
            if (id.isEmpty()) {
                findViewById<TextInputEditText>(R.id.idInput).post {
                    findViewById<TextInputEditText>(R.id.idInput).requestFocus()
                }
                return@setOnClickListener
            }
            if (pw.isEmpty()) {
                findViewById<TextInputEditText>(R.id.pwInput).post {
                    findViewById<TextInputEditText>(R.id.pwInput).requestFocus()
                }
                return@setOnClickListener
            }

            login(id, pw)
        }
    }

    fun login(memId: String, pw: String) {
        val dlg = LoadingDialog()
        dlg.show(supportFragmentManager, "loading")
        val memberInfo = JSONObject()
        memberInfo.put("mem_id", memId)
        // NO_WRAP keeps line breaks out of the encoded value; for example "ab" becomes "YWI=".
        memberInfo.put("mem_pwd", Base64.encodeToString(pw.toByteArray(), Base64.NO_WRAP))
        val jobj = JSONObject()
        jobj.put("member_info", memberInfo)
        val app = App.instance
        app.jsonObjectRequest("https://server.example/api/qbuyer/manager", jobj,
            { resp ->
                val p = getSharedPreferences("prefs", Context.MODE_PRIVATE)
                val e = p.edit()
                e.putString("memid", memId)
                // commit writes the id synchronously, before the second request starts.
                e.commit()
                // A missing com_flag becomes "", which later makes isO2O false.
                val comFlag = try { resp.getString("com_flag") } catch (e: Exception) { "" }
                getLoginInfo(memId, comFlag)
                dlg.dismiss()
            },
            {
                dlg.dismiss()
                // On failure the password is cleared and focus returns to the id field.
                findViewById<TextInputEditText>(R.id.pwInput).setText("", TextView.BufferType.EDITABLE)
                findViewById<TextInputEditText>(R.id.idInput).post {
                    findViewById<TextInputEditText>(R.id.idInput).requestFocus()
                }
            }
        )
    }

    private fun getLoginInfo(memId: String, comFlag: String) {
        val dlg = LoadingDialog()
        dlg.show(supportFragmentManager, "loading")
        // The id is URI-encoded so that characters such as "/" or spaces cannot change the request
        // path.
        App.instance.jsonObjectRequest("https://server.example/api/member/" + Uri.encode(memId), null,
            { resp ->
                dlg.dismiss()
                val memNum = resp.getInt("mem_num")
                App.instance.setLoginInfo(LoginInfo(memId, memNum, comFlag == "1"))
                // The activity finishes only after App holds the login info, returning to the
                // screen below it.
                finish()
            },
            {
                // On failure the dialog is dismissed and the screen stays open with no message.
                dlg.dismiss()
            })
    }
}
