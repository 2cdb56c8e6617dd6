/*
 * Robolectric tests of episode downloads against the stub server. The shadow DownloadManager only
 * records requests, so serve() plays the download service: it writes the file, sets the status and
 * broadcasts completion. Each test opens the home list or an episode page, taps a download
 * control, and waits with idleUntil until the progress frame turns INVISIBLE. It then checks the
 * Realm row, the files on disk, the recorded requests and the server's "downloaded" list. Two
 * further tests call encryptPodcast and ExoPlayback directly.
 */
package com.melretra

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DataSourceInputStream
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.FileDataSource
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.melretra.ui.home.startHome
import com.melretra.models.DownloadedPodcasts
import com.melretra.models.Podcast
import com.melretra.playback.ExoPlayback
import com.melretra.ui.home.HomeFragment
import com.melretra.ui.episode.EpisodeActivity
import com.melretra.utils.Encrypt.EncryptedFileDataSourceFactory
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_ONLY_WIFI
import com.melretra.utils.encryptPodcast
import io.realm.Realm
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager
import java.io.File
import java.net.URL
import java.time.Duration

/** J17: download, delete and cancel an episode; its encrypted file plays back offline. */
class DownloadTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The shadow exposes the requests the app queued, along with their statuses and count.
     */
    private val dm get() = shadowOf(app.getSystemService(DownloadManager::class.java)) as ShadowDownloadManager
    /**
     * This is the same directory the app downloads into and encrypts in.
     */
    private fun file(name: String) = File(app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), name)
    /**
     * This returns null once the app has removed the episode's row.
     */
    private fun row(uuid: String) = Realm.getDefaultInstance().where(DownloadedPodcasts::class.java).equalTo("uuid", uuid).findFirst()

    /** Plays the download service: fetches the request's URI into its destination, marks it done, broadcasts it. */
    private fun serve(id: Long) {
        val request = shadowOf(dm.getRequest(id))
        // The bytes are fetched from the request's URI and written to the exact path the app asked
        // for, usually "<uuid>.mp3".
        File(request.destination.path!!).writeBytes(URL(request.uri.toString()).readBytes())
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // This is the completion broadcast a real DownloadManager would send for this id.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    }

    /** HomeActivity (with MusicService bound, as the system does) and its home page. */
    private fun home(): HomeFragment {
        val home = startHome()
        val fragment = home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
        // The test waits until the home fragment has built its featured adapter.
        idleUntil { fragment.destAdapter != null }
        return fragment
    }

    private fun episodePage(uuid: String): EpisodeActivity {
        // Home is started first, since startHome binds MusicService, and the episode page is then
        // opened over it.
        home()
        val activity = Robolectric.buildActivity(EpisodeActivity::class.java, Intent().putExtra("episodeUuid", uuid)).setup().get()
        idleUntil { activity.episode != null }
        return activity
    }

    private fun download(activity: EpisodeActivity) {
        activity.findViewById<View>(R.id.iconDownload).performClick()
        val row = row(activity.episodeUuid)!!
        serve(row.idDownload)
        // The download counts as done when the page hides its progress frame.
        idleUntil { activity.findViewById<View>(R.id.frameProgress).visibility == View.INVISIBLE }
    }

    /** The home page and its featured list, once the list shows its second row (the first is the banner). */
    private fun featured(): Pair<HomeFragment, RecyclerView> {
        val fragment = home()
        val pager = fragment.requireView().findViewById<ViewPager2>(R.id.vpDest)
        pager.currentItem = 1
        // The first child of a ViewPager2 is its inner RecyclerView, which holds the pages' rows.
        val rows = pager.getChildAt(0) as RecyclerView
        idleUntil { rows.findViewHolderForAdapterPosition(1) != null }
        return fragment to rows
    }

    @Test
    fun downloadFromTheHomeList() {
        val user = signIn()
        val (fragment, rows) = featured()
        val item = rows.findViewHolderForAdapterPosition(1)!!.itemView
        val uuid = fragment.dest[1].uuid
        item.findViewById<View>(R.id.layoutDl).performClick()
        val row = row(uuid)!!
        // The row is created when the tap happens, with the episode's title stored as its
        // subtitle.
        assertEquals(fragment.dest[1].title, row.subtitle)
        // Progress shows straight after the tap, before any download is served.
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.frameProgress).visibility)
        serve(row.idDownload)
        idleUntil { item.findViewById<View>(R.id.frameProgress).visibility == View.INVISIBLE }
        // After completion, only the encrypted "<uuid>" file remains, because encryptPodcast
        // deletes the ".mp3".
        assertTrue(file(uuid).exists())
        assertFalse(file("$uuid.mp3").exists())
        // The server's "downloaded" list must hold exactly this uuid.
        idleUntil { server.list(user.username, "downloaded") == listOf(uuid) }
    }

    @Test
    fun aFailedDownloadEndsItsProgressOnTheHomeListAndTheEpisodePage() {
        signIn()
        val (_, rows) = featured()
        val item = rows.findViewHolderForAdapterPosition(1)!!.itemView
        item.findViewById<View>(R.id.layoutDl).performClick()
        // Every queued request is marked FAILED without writing a file or broadcasting. The
        // progress must still end.
        finishDownloads(DownloadManager.STATUS_FAILED)
        idleUntil { item.findViewById<View>(R.id.frameProgress).visibility == View.INVISIBLE }
        // This page is built directly, without home(), and its own tap is failed the same way.
        val activity = Robolectric.buildActivity(EpisodeActivity::class.java, Intent().putExtra("episodeUuid", "ep-06")).setup().get()
        idleUntil { activity.episode != null }
        activity.findViewById<View>(R.id.iconDownload).performClick()
        finishDownloads(DownloadManager.STATUS_FAILED)
        idleUntil { activity.findViewById<View>(R.id.frameProgress).visibility == View.INVISIBLE }
    }

    @Test
    fun aHomeListRowReusedForAnotherEpisodeDropsTheDownloadProgress() {
        signIn()
        val (_, rows) = featured()
        val holder = rows.findViewHolderForAdapterPosition(1)!!
        holder.itemView.findViewById<View>(R.id.layoutDl).performClick()
        @Suppress("UNCHECKED_CAST")
        (rows.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, 2)
        assertEquals(View.INVISIBLE, holder.itemView.findViewById<View>(R.id.frameProgress).visibility)
        // This ends the pending request, which stops the progress polling.
        finishDownloads()
    }

    @Test
    fun deleteFromTheEpisodePage() {
        val user = signIn()
        val activity = episodePage("ep-02")
        download(activity)
        // The test waits for the server to record the download before deleting it.
        idleUntil { server.list(user.username, "downloaded").isNotEmpty() }
        // A second tap on the same icon deletes the download.
        activity.findViewById<View>(R.id.iconDownload).performClick()
        assertNull(row("ep-02"))
        assertFalse(file("ep-02").exists())
        // requestCount 0 means the request was removed from DownloadManager as well.
        assertEquals(0, dm.requestCount)
        idleUntil { server.list(user.username, "downloaded").isEmpty() }
    }

    @Test
    fun cancelFromTheEpisodePage() {
        val user = signIn()
        val activity = episodePage("ep-03")
        // This is set before the tap, so downloadPodcast restricts the request to Wi-Fi.
        ModelPreferences(app).saveBoolean(PREFS_ONLY_WIFI, true)
        activity.findViewById<View>(R.id.iconDownload).performClick()
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(dm.getRequest(row("ep-03")!!.idDownload)).allowedNetworkTypes)
        // Waits without running the main looper: the page's progress polling posts to it until the cancel.
        val end = System.currentTimeMillis() + 10000
        while (server.list(user.username, "downloaded").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(listOf("ep-03"), server.list(user.username, "downloaded"))
        // Tapping the progress frame cancels the download. The row and the request are gone, and
        // the download icon returns.
        activity.findViewById<View>(R.id.frameProgress).performClick()
        assertNull(row("ep-03"))
        assertEquals(0, dm.requestCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.iconDownload).visibility)
        idleUntil { server.list(user.username, "downloaded").isEmpty() }
    }

    @Test
    fun encryptedFileDecryptsWholeAndFromAnyPosition() {
        val audio = URL("${server.baseUrl}/audio/x.wav").readBytes()
        file("ep-04.mp3").writeBytes(audio)
        encryptPodcast("ep-04", app)
        val encrypted = file("ep-04").readBytes()
        // The ".mp3" is rewritten with 10 bytes, so a second encryption would change the file. The
        // next assertion shows it was left as it was.
        file("ep-04.mp3").writeBytes(audio.copyOf(10))
        encryptPodcast("ep-04", app) // the second caller finds the file done and leaves it
        assertArrayEquals(encrypted, file("ep-04").readBytes())
        // The first 16 bytes differ from the plain audio, so the file really is encrypted.
        assertFalse(audio.copyOf(16).contentEquals(encrypted.copyOf(16)))
        // The offsets include 0, the block-aligned 16, and unaligned ones, so decryption must work
        // from mid-block positions too.
        for (position in listOf(0, 16, 44, 30001)) {
            val spec = DataSpec(Uri.fromFile(file("ep-04")), position.toLong(), C.LENGTH_UNSET.toLong())
            val source = EncryptedFileDataSourceFactory(FileDataSource()).createDataSource()
            // Reading from each position must yield exactly the plain bytes from that offset to
            // the end.
            assertArrayEquals(audio.copyOfRange(position, audio.size), DataSourceInputStream(source, spec).use { it.readBytes() })
        }
    }

    @Test
    fun downloadedEpisodePlaysFromItsFileWithoutNetwork() {
        file("ep-05.mp3").writeBytes(URL("${server.baseUrl}/audio/x.wav").readBytes())
        encryptPodcast("ep-05", app)
        // The Realm row marks ep-05 as downloaded, which is all this test sets up beyond the file.
        Realm.getDefaultInstance().executeTransaction { it.createObject(DownloadedPodcasts::class.java).uuid = "ep-05" }
        val playback = ExoPlayback(app)
        // The audio URL is not the stub server's, so playback can come only from the local
        // encrypted file.
        playback.play(Podcast(uuid = "ep-05", audioFile = "http://127.0.0.1:9/none.wav"))
        // the player's clock is the host's: advance it while waiting for the end
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); playback.state == PlaybackStateCompat.STATE_STOPPED }
        // The reported duration of 5000 ms shows the whole decrypted file was read.
        assertEquals(5000L, playback.duration)
    }
}
