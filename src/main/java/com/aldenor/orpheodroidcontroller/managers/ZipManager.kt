/*
 * Extracts every entry of one zip archive into a destination folder, on the calling thread.
 * unzipSync walks the entries in order and sends each one to createDirectory or extractFile. Both
 * first use isInsideDestination to check that the entry's canonical path stays under the
 * destination, and they skip the entry otherwise. An IOException that reaches unzipSync makes it
 * return false. An entry that is refused, or whose output cannot be opened or written, is only
 * logged, and the loop moves on.
 */
package com.aldenor.orpheodroidcontroller.managers

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class ZipManager(private val zipFile: File, private val destinationFolder: File) {
    fun unzipSync(): Boolean {
        // mkdir creates only the last folder level, so the destination's parent must already
        // exist; an existing folder is left as it is.
        destinationFolder.mkdir()

        try {
            val fileInputStream = FileInputStream(zipFile)
            val zipInputStream = ZipInputStream(fileInputStream)

            var entry = zipInputStream.nextEntry
            while (entry != null) {
                extractEntry(zipInputStream, entry)
                entry = zipInputStream.nextEntry
            }

            fileInputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }

        return true
    }

    @kotlin.jvm.Throws(IOException::class, IllegalStateException::class)
    private fun extractEntry(zipInputStream: ZipInputStream, entry: ZipEntry): Boolean {
        return if (entry.isDirectory) {
            createDirectory(entry.name)
        } else {
            extractFile(zipInputStream, entry.name)
        }
    }

    private fun createDirectory(directoryName: String): Boolean {
        try {
            var directory = File(destinationFolder, directoryName)
            // For example, with destination /data/out an entry named ../x resolves to /data/x and
            // is refused here.
            if (!isInsideDestination(directory)) {
                Log.d(TAG, "Error unzipping directory: $directoryName")
                return false
            }
            directory.mkdir()

            return true
        } catch (e: SecurityException) {
            Log.d(TAG, "Error unzipping directory: $directoryName")
            return false
        }
    }

    private fun extractFile(zipInputStream: ZipInputStream, filePath: String): Boolean {
        var file = File(destinationFolder, filePath)

        var filePathName = file.canonicalPath
        if (!isInsideDestination(file)) {
            Log.d(TAG, "Error unzipping file: $filePath")
            return false
        }
        Log.d(TAG, "Unzipping $filePathName")
        var fileOutputStream = try {
            // The canonical path is split at its last "/" into folder and file name, and mkdirs
            // creates any intermediate folders that no directory entry has created yet.
            val fileName = filePathName.substring(filePathName.lastIndexOf("/") + 1)
            val directory = filePathName.substring(0, filePathName.lastIndexOf("/"))
            File(directory).mkdirs()

            file = File(directory, fileName)
            // createNewFile leaves an existing file alone, but FileOutputStream then truncates it,
            // so earlier content is replaced.
            file.createNewFile()
            FileOutputStream(file)
        } catch (e: IOException) {
            null
        }

        if (fileOutputStream == null) {
            Log.d(TAG, "Error unzipping file: ${file.canonicalPath}")
            return false
        }

        try {
            while (true) {
                val byteAmountToRead = 1024 * 16
                val buffer = ByteArray(byteAmountToRead)

                // read stops at the end of the current entry and then returns -1, which ends the
                // copy for this file only.
                val byteReadCount = zipInputStream.read(buffer)

                if (byteReadCount > 0) {
                    fileOutputStream.write(buffer, 0, byteReadCount)
                } else {
                    Log.d(TAG, "Unzipping succeed: ${file.canonicalPath}")
                    return true
                }
            }
        } catch (e: IOException) {
            Log.d(TAG, "Error unzipping file: ${file.canonicalPath}")
            return false
        } finally {
            try {
                fileOutputStream?.close()
            } catch (e: IOException) {
                // We ignore this error
            }
        }
    }

    private fun isInsideDestination(file: File): Boolean {
        val basePath = destinationFolder.canonicalPath
        val path = file.canonicalPath
        // The separator is appended so that a sibling such as /data/outside does not count as
        // inside /data/out; the destination itself does count.
        return path == basePath || path.startsWith(basePath + File.separator)
    }

    companion object {
        private const val TAG = "ZipManager"
    }

}
