/*
 * Backs up and restores the app database as a single gzip file in the Google Drive app data
 * folder, using the injected Drive client. Each public call switches to the IO dispatcher and
 * first looks up the backup file by MIME type and name. A backup writes the exported database to a
 * temp file in the cache directory. It then replaces the found file's content, or creates a new
 * file if none was found, and deletes the temp file afterwards. A restore streams the file's media
 * straight into the parser and hands the parsed result to the database.
 */
package app.drive.backup

import android.content.Context
import app.portfolio.getDatabase
import com.google.api.client.http.FileContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import `in`.synoren.myportfolio.backup.v2.Backup
import `in`.synoren.myportfolio.backup.v2.parseBackup
import `in`.synoren.myportfolio.backup.v2.writeBackup
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.buffer
import okio.sink
import okio.source
import org.joda.time.DateTime

class DriveBackupHelper(private val drive: Drive) {
    class BackupFileInfo(val date: DateTime, val size: Long)

    /**
     * Drive's alias for the app-private hidden folder, used both as the parent on creation and as
     * the space searched, so lookups never reach the user's visible files.
     */
    private val spaceName = "appDataFolder"
    private val fileName = "Backup.mpb2"
    private val mimeType = "application/gzip"

    private fun writeTempBackup(context: Context): java.io.File {
        // The caller owns the returned file and must delete it; both upload paths do so in a
        // finally block.
        val tremFile = java.io.File.createTempFile("temp", ".mpb2", context.cacheDir)
        tremFile.sink().buffer().use { context.getDatabase().exportBackup().writeBackup(it, true) }
        return tremFile
    }

    private fun uploadNewBackup(context: Context): File? {
        val tempFile = writeTempBackup(context)

        val fileMetadata = File().apply {
            parents = listOf(spaceName)
            mimeType = this@DriveBackupHelper.mimeType
            name = this@DriveBackupHelper.fileName
        }

        val mediaContent = FileContent(mimeType, tempFile)
        val file = try {
            drive.files().create(fileMetadata, mediaContent).execute()
        } finally {
            // Runs even when the request throws, so no temp file is left in the cache, while the
            // exception still propagates to the caller.
            tempFile.delete()
        }
        return file
    }

    // Returns the first backup file in the app data folder, or null when there is none.
    private fun findBackupFile() = (drive.files().list()
            .setSpaces(spaceName)
            .setQ("mimeType = '$mimeType' and name = '$fileName'")
            .execute()
            ?: throw IOException("Null result when looking for private backup files on Google Drive."))
            .files
            .firstOrNull()

    private fun replaceBackup(context: Context, fileId: String): File {
        val tempFile = writeTempBackup(context)

        // Empty metadata keeps the existing name and folder, so only the content is replaced.
        val fileMetadata = File()
        val mediaContent = FileContent(mimeType, tempFile)
        val file = try {
            drive.files().update(fileId, fileMetadata, mediaContent).execute()
        } finally {
            tempFile.delete()
        }
        return file
    }

    suspend fun fetchBackupInfo(): BackupFileInfo? = withContext(Dispatchers.IO) {
        val fileRef = findBackupFile() ?: return@withContext null
        // Size and modifiedTime are requested explicitly because a plain get does not return them,
        // and a null size would fail. getSize(), not the map's size (its field count), is the file's.
        val fileInfo = drive.files().get(fileRef.id)
                .setFields("id,name,size,modifiedTime")
                .execute()
        // Drive's timestamp is converted to Joda time by way of its RFC 3339 string.
        BackupFileInfo(DateTime.parse(fileInfo.modifiedTime.toStringRfc3339()), fileInfo.getSize())
    }

    /**
     * Uses the same query as findBackupFile, so every returned name is the backup file name, and
     * more than one entry means duplicates exist of which the other methods use only the first.
     */
    suspend fun listBackupFileNames(): List<String> = withContext(Dispatchers.IO) {
        (drive.files().list()
                .setSpaces(spaceName)
                .setQ("mimeType = '$mimeType' and name = '$fileName'")
                .execute()
                ?: throw IOException("Null result when looking for private backup files on Google Drive."))
                .files
                .map { it.name }
    }

    suspend fun backup(context: Context) = withContext(Dispatchers.IO) {
        // Updating the existing file in place keeps repeated backups from piling up copies.
        val fileRef = findBackupFile()
        if (fileRef != null) {
            replaceBackup(context, fileRef.id)
        }
        else {
            uploadNewBackup(context) ?: throw IOException("Null result when requesting private backup file creation/updation.")
        }
        // Makes the result Unit instead of the Drive File returned by either branch.
        Unit
    }

    suspend fun restore(context: Context) = withContext(Dispatchers.IO) {
        val fileInfo = findBackupFile() ?: throw IOException("Could not find private backup file")
        val stream = drive.files().get(fileInfo.id)
                .executeMediaAsInputStream()

        // use closes the buffered source and with it the Drive download stream, and any read,
        // parse or restore failure is rethrown as an IOException that keeps the cause.
        stream.source().buffer().use {
            try {
                context.getDatabase().restoreBackup(Backup.parseBackup(it))
            }
            catch (ex: Exception) {
                throw IOException("Could not restore from private backup", ex)
            }
        }
    }
}
