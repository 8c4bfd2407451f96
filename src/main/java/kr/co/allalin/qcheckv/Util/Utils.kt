/*
 * Helpers for JPEG pictures on disk. pictureExifRotation reads a file's EXIF orientation, turns
 * the decoded pixels to match, and writes them back over the same path through bitmapToFile.
 * bitmapToFileName writes a bitmap into the app cache directory under a given name. Both writers
 * use JPEG quality 80 and signal an IOException by returning an empty string instead of throwing.
 */
package kr.co.allalin.qcheckv.Util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kr.co.allalin.qcheckv.App

object Utils {

    /**
     * @param filePath 돌려야할 파일 절대경로
     * @return true 회전함, false 회전 불필요 (or the rotated picture could not be written)
     */
    fun pictureExifRotation(filePath: String): Boolean {

        // The constructor throws IOException when the file cannot be read. It is not caught here,
        // so it reaches the caller.
        val ei = ExifInterface(filePath)
        // A missing tag gives -1. Like the normal and flipped orientations, it falls to 0 degrees
        // below.
        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }

        // 회전 정보가 없거나 회전이 필요 없음
        if (degrees == 0) {
            return false
        }

        val receiptBitmap = BitmapFactory.decodeFile(filePath) // 이미지 파일을 가져온다.
        val matrix = Matrix()
        // The rotation is about the centre, and createBitmap sizes its result to the rotated
        // bounds. For example, 4000x3000 at 90 degrees becomes 3000x4000.
        matrix.setRotate(degrees.toFloat(), receiptBitmap.width / 2f, receiptBitmap.height / 2f)
        val rotatedBitmap = Bitmap.createBitmap(receiptBitmap, 0, 0, receiptBitmap.width, receiptBitmap.height, matrix, true)
        receiptBitmap.recycle()

        val outFilePath = bitmapToFile(rotatedBitmap, filePath)

        if (outFilePath != "") {
            ei.setAttribute(ExifInterface.TAG_ORIENTATION, "0")
        }

        // True only when the rotated picture was written back.
        return outFilePath != ""
    }

    fun bitmapToFile(bitmap: Bitmap, filePath: String): String {
        val file = File(filePath)
        try {
            val out = FileOutputStream(file)
            // The file is overwritten as JPEG whatever format it had.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.flush()
            out.close()
        } catch (e: IOException) {
            return ""
        }

        return file.absolutePath
    }

    fun bitmapToFileName(bitmap: Bitmap, fileName: String): String {
        // ".jpg" is appended, so "front" becomes front.jpg in the cache directory, and reusing a
        // name overwrites that file.
        val file = File(App.instance.cacheDir, "$fileName.jpg")
        try {
            val out = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.flush()
            out.close()
        } catch (e: IOException) {
            return ""
        }

        return file.absolutePath
    }
}
