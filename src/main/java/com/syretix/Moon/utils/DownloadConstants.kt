/*
 * Holds download-related message strings and decides whether a URL should be treated as a file
 * download by looking for known file extensions in its path and query. isDownloadableFile checks
 * two extension lists and returns true if either one matches. The split into two lists only
 * changes what is logged, not the result.
 */
package com.syretix.Moon.utils

import android.net.Uri
import android.util.Log

object DownloadConstants {
    const val TAG = "DownloadConstants"
    object Messages {
        const val DOWNLOAD_START = "开始下载文件..."
        const val DOWNLOAD_SUCCESS = "下载成功: "
        const val DOWNLOAD_FAILED = "下载失败"
        const val BROWSER_FAILED = "无法打开浏览器"
        const val PERMISSION_NEEDED = "需要存储权限才能下载"
        const val OPENING_BROWSER = "正在打开浏览器下载..."
    }
    
    /**
     * 判断URL是否指向需要下载的文件类型
     */
    fun isDownloadableFile(url: String): Boolean {
        // 直接下载的文件
        val alwaysDownloadExtensions = listOf(
            // 压缩包
            ".zip", ".rar", ".7z", ".tar", ".gz", ".bz2", ".xz", ".lz",
            ".tar.gz", ".tar.bz2", ".tar.xz", ".tgz", ".tbz2", ".txz",
            
            // 镜像和可执行
            ".iso", ".dmg", ".img", ".bin", ".cue",
            ".apk", ".exe", ".msi", ".pkg", ".deb", ".rpm",
            ".app", ".ipa", ".xap", ".appx",
            
            // 开发相关
            ".jar", ".war", ".ear",
            
            // 办公文档
            ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx",
            ".odt", ".ods", ".odp", ".rtf",
            ".pages", ".numbers", ".key",  // Apple iWork
            
            // 电子书
            ".epub", ".mobi", ".azw", ".azw3",
            
            // 3D/CAD文件
            ".dwg", ".dxf", ".step", ".stp", ".iges", ".igs",
            ".stl", ".obj", ".fbx", ".dae", ".3ds", ".max",
            ".blend", ".gltf", ".glb",
            
            // 数据库文件
            ".db", ".sqlite", ".mdb", ".accdb",
            
            // 其他专业文件
            ".torrent", ".vcf", ".ics", ".kml", ".kmz", ".gpx",
            ".fit", ".tcx",  // 运动数据
            ".p12", ".pfx", ".cer", ".crt", ".pem", ".key", ".csr"  // 证书文件
        )

        // 可能用浏览器打开的文件
        val maybeViewableExtensions = listOf(
            ".pdf",
            
            // 图片（大部分可在浏览器中查看）
            ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp", ".svg",
            ".tiff", ".tif", ".ico", ".heic", ".heif", ".avif", ".apng",
            
            // 音频和视频（可在浏览器中播放）
            ".mp3", ".mp4", ".wav", ".ogg", ".webm", ".m4a", ".m4v",
            ".flac", ".aac", ".opus", ".avi", ".mov", ".mkv", ".3gp",
            
            // 文本文件（可在浏览器中查看）
            ".txt", ".json", ".xml", ".csv", ".log", ".yaml", ".yml",
            
            // 网页文件
            ".html", ".htm",
            
            // 样式、脚本和文档（查看源码）
            ".css", ".js", ".md"
        )

        // Lowercasing makes ".PDF" and ".pdf" match alike. Only the path and query are checked, so
        // a host such as "moon.app" or "docs.example.com" is not taken for a file.
        val lowerUrl = Uri.parse(url).let { it.encodedPath.orEmpty() + "?" + it.encodedQuery.orEmpty() }.lowercase()
        
        // 检查文件类型
        val isAlwaysDownload = alwaysDownloadExtensions.any { lowerUrl.contains(it) }
        // These are substring tests over the path and query. ".js" matches "a.json", ".bin" matches
        // "/x.binary", and ".doc" matches "/a.docx".
        val isMaybeViewable = maybeViewableExtensions.any { lowerUrl.contains(it) }
        
        // 输出调试日志
        Log.d(TAG, "File check for $url:")
        Log.d(TAG, "  - Always download: $isAlwaysDownload")
        Log.d(TAG, "  - Maybe viewable: $isMaybeViewable")
        if (isAlwaysDownload) {
            // firstOrNull logs the first match in list order, not the longest one: for "/a.tar.gz"
            // it logs ".tar", which comes before ".gz" and ".tar.gz".
            val matchedExt = alwaysDownloadExtensions.firstOrNull { lowerUrl.contains(it) }
            Log.d(TAG, "  - Matched always download extension: $matchedExt")
        }
        if (isMaybeViewable) {
            val matchedExt = maybeViewableExtensions.firstOrNull { lowerUrl.contains(it) }
            Log.d(TAG, "  - Matched maybe viewable extension: $matchedExt")
        }

        // A query value counts too, so "/view?name=a.zip" returns true even though the path has no
        // extension. A fragment is never part of the checked text, so "#a.pdf" alone does not
        // match.
        return isAlwaysDownload || isMaybeViewable
    }
}
