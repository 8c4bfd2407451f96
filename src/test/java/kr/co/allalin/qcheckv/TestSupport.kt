package kr.co.allalin.qcheckv

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import kr.co.allalin.qcheckv.ui.main.SectionsPagerAdapter
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** Runs the vendor API stand-in (stubs/server.py) for one test and points App's setting at it. */
class StandIn : ExternalResource() {
    lateinit var uploads: File
    private lateinit var process: Process

    override fun before() = start(null)

    /** Starts it again on the seed data as [edit] changes it. */
    fun restart(edit: (String) -> String) {
        after()
        start(edit)
    }

    private fun start(edit: ((String) -> String)?) {
        uploads = Files.createTempDirectory("uploads").toFile()
        val cmd = mutableListOf("python3", "stubs/server.py", "--uploads", uploads.path)
        edit?.let {
            val data = File(uploads, "data.json")
            data.writeText(it(File("stubs/data.json").readText()))
            cmd += listOf("--data", data.path)
        }
        process = ProcessBuilder(cmd).start()
        val line = process.inputStream.bufferedReader().readLine()
        System.setProperty(App.SERVER_PROPERTY, line.substringAfter("listening on "))
    }

    override fun after() {
        process.destroy()
        System.clearProperty(App.SERVER_PROPERTY)
    }
}

/** The main looper is paused: runs it until [done], failing after ten seconds. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** MainActivity as a logged-in member sees it. */
fun startMain(memId: String = "shop1", memNum: Int = 101, o2o: Boolean = false): MainActivity = launchMain(memId, memNum, o2o).get()

/** The same with its controller, which can recreate it as a rotation does. */
fun launchMain(memId: String = "shop1", memNum: Int = 101, o2o: Boolean = false): ActivityController<MainActivity> {
    App.instance.setLoginInfo(LoginActivity.LoginInfo(memId, memNum, o2o))
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** The fragment on top of tab [tab] (0-based). */
fun MainActivity.top(tab: Int) =
    (findViewById<ViewPager>(R.id.viewPager).adapter as SectionsPagerAdapter).items[tab]
        .childFragmentManager.fragments.last()

/** Lays the list out tall enough for every row and returns row [i]. */
fun RecyclerView.row(i: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 8000)
    return findViewHolderForAdapterPosition(i)!!.itemView
}

/**
 * A camera app that the capture intent resolves to. FileProvider keeps its roots in a static map,
 * which outlives a test's data folder here; emptied first.
 */
fun installCamera() {
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    shadowOf(App.instance.packageManager).addResolveInfoForIntent(
    Intent(MediaStore.ACTION_IMAGE_CAPTURE),
    ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
}

/** Answers the camera intent [activity] started last: writes a w x h JPEG where it asked. */
fun answerCamera(activity: Activity, w: Int = 40, h: Int = 30): File {
    val started = shadowOf(activity).nextStartedActivityForResult
    val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    val file = File(activity.cacheDir, uri.lastPathSegment!!)
    file.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
    idle()
    return file
}

/** The text of the Snackbar on screen; then lets it time out, so that the next one shows. */
fun snackbar(activity: Activity): String? {
    idle()
    val text = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    return text
}
