package su.lorbelix.amosteel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient

/** Builds the picker for a page's file input and reads back what was picked. */
object WebFileChooser {

    /** A document picker for the input's accepted types (MIME types or extensions) and mode. */
    fun buildIntent(params: WebChromeClient.FileChooserParams): Intent {
        val types = params.acceptTypes.orEmpty()
            .flatMap { it.split(',') }
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .map {
                if (it.startsWith(".")) {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.drop(1)) ?: "*/*"
                } else {
                    it
                }
            }
            .distinct()
        return Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = types.singleOrNull() ?: "*/*"
            if (types.size > 1 && "*/*" !in types) putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowsMultiple(params))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
    }

    /** A plain content picker, for when no app handles the document picker. */
    fun buildFallbackIntent(params: WebChromeClient.FileChooserParams): Intent =
        Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowsMultiple(params))
        }

    /** The one or several picked files, or null when nothing was picked. */
    fun urisFromResult(resultCode: Int, data: Intent?): Array<Uri>? {
        if (resultCode != Activity.RESULT_OK || data == null) return null
        val clip = data.clipData
        val picked = if (clip != null && clip.itemCount > 0) {
            (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
        } else {
            listOfNotNull(data.data)
        }
        return picked.takeIf { it.isNotEmpty() }?.toTypedArray()
    }

    private fun allowsMultiple(params: WebChromeClient.FileChooserParams): Boolean =
        params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
}
