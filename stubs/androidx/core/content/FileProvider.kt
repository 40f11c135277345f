// Stand-in for androidx.core's FileProvider (its Android artifact is not served by Maven Central).
// getUriForFile gives a content URI for a file under one of the roots that the provider's
// android.support.FILE_PROVIDER_PATHS meta-data names (external-path, the only kind the app uses),
// and refuses any other file; as a provider it opens such a URI's file for reading.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import org.xmlpull.v1.XmlPullParser
import java.io.File

/**
 * Reads only external-path roots, while androidx's FileProvider also accepts files-path,
 * cache-path and the other root kinds.
 */
open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val root = roots(context!!, uri.authority!!)[uri.pathSegments.first()]
            ?: throw IllegalArgumentException("Unknown root in $uri")
        val file = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
        if (!file.isUnder(root)) throw SecurityException("$uri is outside $root")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * No MIME type, cursor or deletion here; androidx derives the type from the extension, answers
     * display name and size, and deletes the file.
     */
    override fun getType(uri: Uri): String? = null
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        private const val META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS"

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val canonical = file.canonicalFile
            // Takes the first matching root in map order; androidx picks the most specific one.
            val (name, root) = roots(context, authority).entries
                .firstOrNull { (_, root) -> canonical.isUnder(root) }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $canonical")
            return Uri.Builder().scheme("content").authority(authority)
                .appendPath(name)
                .appendEncodedPath(Uri.encode(canonical.path.substring(root.path.length + 1), "/"))
                .build()
        }

        private fun File.isUnder(root: File) = path.startsWith(root.path + File.separator)

        private fun roots(context: Context, authority: String): Map<String, File> {
            val packageManager = context.packageManager
            val info = packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for authority $authority")
            val parser = info.loadXmlMetaData(packageManager, META_DATA_FILE_PROVIDER_PATHS)
                ?: throw IllegalArgumentException("Missing $META_DATA_FILE_PROVIDER_PATHS meta-data")
            val roots = mutableMapOf<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "external-path") {
                    val path = parser.getAttributeValue(null, "path").orEmpty()
                    roots[parser.getAttributeValue(null, "name")] =
                        File(Environment.getExternalStorageDirectory(), path).canonicalFile
                }
            }
            return roots
        }
    }
}
