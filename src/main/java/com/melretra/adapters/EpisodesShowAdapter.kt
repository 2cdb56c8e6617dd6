/*
 * Shows podcast episodes in a RecyclerView, with an optional loading row at the end of the list.
 * Each episode row fills in its text and click callbacks, then picks its download icon by looking
 * up a DownloadedPodcasts record in Realm by uuid. Tapping the download icon starts a
 * DownloadManager download and saves a record for it. It then starts a background thread that
 * polls the download and posts progress in MB to a main-thread Handler until the download
 * succeeds, fails or disappears. Tapping the progress frame, or the icon of an episode already
 * downloaded, cancels the download and deletes its record.
 */
package com.melretra.adapters

import android.app.DownloadManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.melretra.R
import com.melretra.models.DownloadedPodcasts
import com.melretra.models.Podcast
import com.melretra.utils.Util
import com.melretra.utils.deletePodcast
import com.melretra.utils.downloadPodcast
import com.melretra.utils.encryptPodcast
import com.melretra.utils.removeDownloadEnqueue

import io.realm.Realm
import io.realm.kotlin.createObject

import kotlinx.android.synthetic.main.item_episodetab.view.*

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * items is changed in place by addNullData and removeNull. listener fires on the play icon,
 * listenerMenu on the menu icon and listenerItem on the row itself. listenerDownload gets true
 * when a download starts and false when one is cancelled or removed.
 */
class EpisodesShowAdapter(
    var items: ArrayList<Podcast>,
    val context: Context,
    val listener: (Podcast) -> Unit,
    val listenerMenu: (Podcast) -> Unit,
    val listenerDownload: (Podcast, Boolean) -> Unit,
    val listenerItem: (Podcast) -> Unit
) : RecyclerView.Adapter<EpisodesShowAdapter.ViewHolder>() {

    private val VIEW_TYPE_LOADING = 1
    private val VIEW_TYPE_ITEM = 0

    /**
     * While true, the last position is the loading row rather than an episode.
     */
    private var isLoaderVisible = false


    /**
     * The loading row is never bound, so its empty placeholder Podcast is never read.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder.itemViewType == VIEW_TYPE_ITEM)
            holder.bindItems(items[position], context, listener, listenerMenu, listenerDownload, listenerItem)
    }

    /**
     * Both layouts use the same ViewHolder class, but only item rows ever have bindItems called on
     * them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == VIEW_TYPE_ITEM)
            ViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_episodetab, parent, false)
            )
        else
            ViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false)
            )
    }

    /**
     * The count includes the loading placeholder while it is shown.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * With 10 episodes, the list grows to 11 and position 10 reports VIEW_TYPE_LOADING.
     */
    fun addNullData() {
        isLoaderVisible = true
        // Placeholder entry for the loading row
        items.add(Podcast())
        notifyItemInserted(items.size - 1)
    }

    /**
     * Expects the placeholder from addNullData to be the last element, because it removes whatever
     * is last.
     */
    fun removeNull() {
        isLoaderVisible = false
        items.removeAt(items.size - 1)
        // After the removal, size equals the old last index: 11 becomes 10, so position 10 is
        // reported removed.
        notifyItemRemoved(items.size)
    }


    /**
     * Only the final position can be a loading row, and only while the flag is set.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isLoaderVisible) {
            if (position == items.size - 1) {
                VIEW_TYPE_LOADING
            } else {
                VIEW_TYPE_ITEM
            }
        } else{
            VIEW_TYPE_ITEM
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(item: Podcast, context: Context, listener: (Podcast) -> Unit, listenerMenu: (Podcast) -> Unit, listenerDownload: (Podcast, Boolean) -> Unit, listenerItem: (Podcast) -> Unit) = with(itemView) {
            // Formats dates with the full month name, day and four-digit year in the device's
            // default locale.
            val fmt = SimpleDateFormat("MMMM d, yyyy", Locale.getDefault())

            lblTitle.text = item.title
            lblDescription.text = item.description
            lblDate.text = fmt.format(item.creationDateGMT)
            lblDuration.text = Util.getDuration(item.duration)
            iconPlay.setOnClickListener {
                listener.invoke(item)
            }

            setOnClickListener {
                listenerItem.invoke(item)
            }

            iconMenu.setOnClickListener {
                listenerMenu.invoke(item)
            }

            // A row recycled from another episode drops that episode's download progress; the tag
            // names the episode whose download may update the row.
            if (itemView.tag != item.uuid) {
                itemView.tag = item.uuid
                frameProgress.visibility = View.INVISIBLE
                iconDownload.visibility = View.VISIBLE
            }
            // The default Realm instance opened here is also captured by the click lambdas below,
            // which query it again when tapped.
            val realm = Realm.getDefaultInstance()
            val podcast = realm.where(DownloadedPodcasts::class.java)
                .equalTo("uuid", item.uuid)
                .findFirst()
            // A record is saved as soon as a download is enqueued, so the downloaded icon already
            // shows while a download is still running.
            if (podcast != null) {
                iconDownload.setImageResource(R.drawable.ic_donwloaded_p)
            } else {
                iconDownload.setImageResource(R.drawable.ic_download_white)
            }


            // Episodes that have been listened to are drawn at 0.6 alpha to dim them.
            if(item.unlistened) {
                itemView.alpha = 1.0f
            } else {
                itemView.alpha = 0.6f
            }



            // Cancels an active download. It does nothing unless a record exists; otherwise it
            // restores the download icon, reports false and deletes the record.
            frameProgress.setOnClickListener {
                val podcast = realm.where(DownloadedPodcasts::class.java)
                    .equalTo("uuid", item.uuid)
                    .findFirst()


                if (podcast != null) {
                    removeDownloadEnqueue(podcast.idDownload, context)
                    iconDownload.setImageResource(R.drawable.ic_download_white)
                    iconDownload.visibility = View.VISIBLE
                    frameProgress.visibility  = View.INVISIBLE

                    listenerDownload.invoke(item, false)
                    realm.executeTransaction {
                        podcast.deleteFromRealm()
                    }
                }
            }

            // Toggles the download: with no record it starts one, and with a record it removes the
            // download and its local file.
            iconDownload.setOnClickListener {
                val podcast = realm.where(DownloadedPodcasts::class.java)
                    .equalTo("uuid", item.uuid)
                    .findFirst()

                if (podcast == null) {
                    iconDownload.visibility = View.INVISIBLE
                    frameProgress.visibility = View.VISIBLE
                    // The returned id names this download in DownloadManager and is also used as
                    // the message code for its progress.
                    val dlp = downloadPodcast(item.audioFile, item.uuid + ".mp3",context)
                    Log.d("dlp: ", dlp.toString())

                    // Saving the id right away lets a later tap on either control find and cancel
                    // this download.
                    realm.executeTransaction {
                        val pod = it.createObject<DownloadedPodcasts>()
                        pod.uuid = item.uuid
                        pod.uuidShow = item.show.uuid
                        pod.title = item.show.title
                        pod.subtitle = item.title
                        pod.duration = item.duration
                        pod.avatar = item.avatar
                        pod.author = item.author
                        pod.idDownload = dlp
                    }

                    // This flag is shared by the polling thread, which clears it, and the handler,
                    // which reads it to hide the progress on the last update.
                    var downloading = true
                    // Updates the progress bar on the main thread with the values (in MB) posted by the polling thread
                    val mHandler: Handler = object : Handler(Looper.getMainLooper()){
                        override fun handleMessage (msg: Message) {
                            // Each tap creates its own handler, and messages carry the download id
                            // in what, so only progress for this download is applied.
                            // A recycled row that now shows another episode is left alone.
                            if(msg.what == dlp.toInt() && itemView.tag == item.uuid) {
                                val bytesDownloaded = msg.arg1
                                Log.d("downloaded ", bytesDownloaded.toString())
                                val bytesTotal = msg.arg2
                                // DownloadManager reports -1 when the total size is unknown, and
                                // -1/1024/1024 is 0. The bar's maximum is therefore set only once
                                // the total is at least 1 MB.
                                if (bytesTotal > 0) {
                                    itemView.progressDl.max = bytesTotal
                                    itemView.progressDl.secondaryProgress = bytesTotal
                                }
                                itemView.progressDl.progress = bytesDownloaded

                                // The flag is cleared before the final message is sent, so that
                                // last message switches the row back to the icon.
                                if (!downloading) {
                                    iconDownload.visibility = View.VISIBLE
                                    frameProgress.visibility = View.INVISIBLE
                                }
                            }
                            super.handleMessage (msg)
                        }
                    }

                    Thread(
                        Runnable {
                            // Polling stops on success, on failure, or once the manager returns no
                            // row for this id.
                            while (downloading) {
                                val q = DownloadManager.Query()
                                q.setFilterById(dlp)
                                val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                                val cursor = manager.query(q)
                                if (cursor.moveToFirst()) {
                                    // Integer division gives whole MB: 3,670,016 bytes becomes 3.
                                    val bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))/1024/1024
                                    val bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))/1024/1024
                                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                    if(status == DownloadManager.STATUS_SUCCESSFUL) {
                                        // encryptPodcast runs on this polling thread, before
                                        // polling stops.
                                        encryptPodcast(item.uuid, context)
                                        downloading = false
                                    } else if (status == DownloadManager.STATUS_FAILED) {
                                        // A failed download ends polling too; its last message hides the
                                        // progress.
                                        downloading = false
                                    }
                                    // A message is posted on every pass, including the last one,
                                    // so the final values and the stop reach the handler.
                                    val message = mHandler.obtainMessage ();
                                    message.what = dlp.toInt()
                                    message.arg1 = bytesDownloaded
                                    message.arg2 = bytesTotal
                                    mHandler.sendMessage (message)
                                } else {
                                    downloading = false
                                }
                                cursor.close()
                            }
                        }
                    ).start()

                    // The icon is hidden behind the progress frame at this point. The downloaded
                    // image appears once the handler shows the icon again.
                    iconDownload.setImageResource(R.drawable.ic_donwloaded_p)
                    listenerDownload.invoke(item, true)

                } else {


                    // Removing a finished or pending download cancels its queue entry, deletes its
                    // record and file, then restores the plain download icon.
                    removeDownloadEnqueue(podcast.idDownload, context)

                    realm.executeTransaction {
                        podcast.deleteFromRealm()
                    }

                    deletePodcast(item.uuid, context)
                    iconDownload.setImageResource(R.drawable.ic_download_white)

                    listenerDownload.invoke(item, false)

                }

            }

        }
    }

}
