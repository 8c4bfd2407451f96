package kr.co.allalin.qcheckv.Util

/**
 * One file of a multipart request: the file name and bytes it is sent with, and its content type.
 */
class DataPart(val fileName: String, val content: ByteArray, var type: String = "application/octet-stream")
