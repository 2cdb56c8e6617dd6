package com.melretra.utils

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.SecretKeySpec

/** AES key of the downloaded files; EncryptedDataSource decrypts with the same key and "AES". */
const val key_encrypt = "Mr7xQ2pL9vT4kZ6w"

/** Downloads live in the app's external podcasts dir, named by fileName. */
private fun podcastFile(fileName: String, context: Context) =
        File(context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), fileName)

private fun downloadManager(context: Context) =
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

/**
 * Queues [url] for download into [fileName] and returns the DownloadManager id. With the
 * only-Wi-Fi preference on, the download waits for Wi-Fi.
 */
fun downloadPodcast(url: String, fileName: String, context: Context): Long {
    val request = DownloadManager.Request(Uri.parse(url))
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_PODCASTS, fileName)
    if (ModelPreferences(context).getValueBoolean(PREFS_ONLY_WIFI)) {
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
    }
    return downloadManager(context).enqueue(request)
}

fun isPodcastDownloaded(fileName: String, context: Context) = podcastFile(fileName, context).exists()

/**
 * Encrypts "<uuid>.mp3" into "<uuid>" and deletes the ".mp3". Does nothing when the ".mp3" is
 * gone or "<uuid>" already exists, so repeated calls are harmless. It writes to a ".tmp" file
 * first, so "<uuid>" only ever appears complete.
 */
@Synchronized
fun encryptPodcast(uuid: String, context: Context) {
    val mp3 = podcastFile("$uuid.mp3", context)
    val encrypted = podcastFile(uuid, context)
    if (!mp3.exists() || encrypted.exists()) return
    val cipher = Cipher.getInstance("AES")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key_encrypt.toByteArray(), "AES"))
    val tmp = podcastFile("$uuid.tmp", context)
    mp3.inputStream().use { input -> CipherOutputStream(tmp.outputStream(), cipher).use { input.copyTo(it) } }
    tmp.renameTo(encrypted)
    mp3.delete()
}

fun deletePodcast(fileName: String, context: Context) = podcastFile(fileName, context).delete()

/** Cancels the download [id] if still running, and removes it with its file from DownloadManager. */
fun removeDownloadEnqueue(id: Long, context: Context) = downloadManager(context).remove(id)

fun deleteAllFiles(context: Context) {
    context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS)?.listFiles()?.forEach { it.delete() }
}
