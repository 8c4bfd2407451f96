/*
 * Lists one picture slot per subject, opens the camera when a slot is tapped and, once every slot
 * holds a picture, sends them while a loading dialog is shown. Subclasses swap the data and the
 * send step by overriding items, message, createItems, setImage, sendResult and onSent, while the
 * flow between these steps stays here. A capture runs in two halves: takePicture records which
 * slot and which file it is for, and onActivityResult reads that back, corrects the orientation,
 * stores the path and checks whether all slots are full.
 */
package kr.co.allalin.qcheckv.ui.main.tab1

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.snackbar.Snackbar

import java.io.File

import kr.co.allalin.qcheckv.R
import kr.co.allalin.qcheckv.Util.LoadingDialog
import kr.co.allalin.qcheckv.Util.Utils
import kr.co.allalin.qcheckv.ui.main.BaseTabFragment
import kr.co.allalin.qcheckv.ui.main.tab1.data.ExteriorData
import kr.co.allalin.qcheckv.ui.main.tab1.data.ExteriorTestResult
import kr.co.allalin.qcheckv.ui.main.tab1.data.PicturesContent
import kr.co.allalin.qcheckv.ui.main.tab1.data.PicturesContent.PicItem

/**
 * The exterior check's last step: a picture of each subject, taken with the camera. Once every
 * subject has one, they are sent with the answers. ReTakePictureFragment reuses this screen.
 */
open class PhonePicturesFragment : Fragment() {
    /**
     * Set in takePicture and read in onActivityResult; together they hold the pending capture's
     * file and slot, and they are not saved in the instance state.
     */
    private var picPath: String? = null
    private var picIndex = 0

    private val REQUEST_CODE_TAKE_PIC = 10

    protected open val items: MutableLiveData<ArrayList<PicItem>> get() = PicturesContent.ITEMS

    /**
     * Shown above the pictures; none here.
     */
    protected open val message: String? get() = null

    protected open fun createItems() = PicturesContent.createItems()

    protected open fun setImage(idx: Int, imagePath: String) = PicturesContent.setImage(idx, imagePath)

    protected open fun sendResult(complete: (Boolean) -> Unit) {
        // Every item's picPath must be set here; a null one throws NullPointerException before
        // anything is sent.
        ExteriorTestResult.pictures = ArrayList(PicturesContent.itemList.map { it.picPath!! })
        ExteriorTestResult.sendResult(complete)
    }

    protected open fun onSent() {
        ExteriorData.reset()
        (parentFragment as BaseTabFragment).gotoMain()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built in onCreate, ahead of onCreateView, so the items are set up before the view starts
        // observing them.
        createItems()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pictures, container, false)
        view.findViewById<TextView>(R.id.message).apply {
            text = message
            visibility = if (message == null) View.GONE else View.VISIBLE
        }
        val list = view.findViewById<RecyclerView>(R.id.pictureList)
        // Every value that items emits replaces the whole adapter, and the observer stops with the
        // view's lifecycle.
        items.observe(viewLifecycleOwner, Observer { list.adapter = PicturesAdapter(it) })
        return view
    }

    private fun takePicture(idx: Int) {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            takePictureIntent.resolveActivity(context!!.packageManager)?.also {
                // The name carries the class and the slot, e.g. PhonePicturesFragment_3.jpg for
                // slot 3, so a slot always reuses one file and ReTakePictureFragment writes to
                // files of its own.
                val photoFile = File(context!!.cacheDir, "${javaClass.simpleName}_$idx.jpg")
                // The old file for this slot is removed before the camera writes the new one.
                photoFile.delete()
                picPath = photoFile.absolutePath
                picIndex = idx
                // getUriForFile throws IllegalArgumentException unless this authority belongs to a
                // FileProvider set up to cover the cache directory.
                takePictureIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(context!!, "kr.co.allalin.qcheckv.fileprovider", photoFile)
                )
                startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PIC)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or failed capture leaves the slot as it was, and the pending path goes
        // unused.
        if (requestCode != REQUEST_CODE_TAKE_PIC || resultCode != Activity.RESULT_OK) return
        // The orientation is corrected in the file itself before the path is stored, so every
        // later reader sees the turned picture.
        Utils.pictureExifRotation(picPath!!)
        setImage(picIndex, picPath!!)
        // Retaking any slot after all of them are filled sends the whole set again.
        if (items.value!!.all { it.picPath != null }) {
            send()
        }
    }

    private fun send() {
        val loading = LoadingDialog()
        loading.show(childFragmentManager, "loading")
        // The dialog is dismissed on both outcomes; after a failure the pictures stay, so taking
        // any slot's picture again retries the send.
        sendResult { isSuccess ->
            loading.dismiss()
            if (isSuccess) {
                onSent()
            } else {
                Snackbar.make(view!!, R.string.network_error, Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    private inner class PicturesAdapter(private val mValues: List<PicItem>) :
        RecyclerView.Adapter<PicturesAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.fragment_picture_item, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = mValues[position]
            holder.mSubjectView.text = item.subject
            // Caching is off because a slot's file path stays the same between captures, so a
            // cached image for that path would still show the earlier picture.
            Glide.with(holder.mView)
                .load(item.picPath)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(R.mipmap.pic_thum)
                .into(holder.mPictureView)
            // The click uses the position from bind time as the slot index that later reaches
            // setImage.
            holder.mView.setOnClickListener { takePicture(position) }
        }

        override fun getItemCount(): Int = mValues.size

        inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
            val mPictureView: ImageView = mView.findViewById(R.id.picture)
            val mSubjectView: TextView = mView.findViewById(R.id.subject)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = PhonePicturesFragment()
    }
}
