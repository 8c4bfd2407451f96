/*
 * Shows the license agreement screen; agreeing opens MainActivity while this screen stays on the
 * back stack beneath it, and cancelling closes this screen.
 */
package kr.co.allalin.qcheckv

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class EULAActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eula)
        findViewById<Button>(R.id.agreeBtn).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
        }
        findViewById<Button>(R.id.cancelBtn).setOnClickListener {
            finish()
        }
    }
}
