/*
 * Shows podcast episodes in a RecyclerView list, with an optional loading row at the end, and
 * drives each episode's download from its row. Binding reads the Realm DownloadedPodcasts table to
 * choose the download icon. Clicks on the row start, cancel or delete a download through the
 * download helpers and keep that table in step. A started download is watched by a background
 * thread that queries DownloadManager and posts progress in MB to a main-thread Handler. That
 * Handler updates the row only while the row's tag still names the episode, and callers pair
 * addNullData with a later removeNull while paging.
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
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.melretra.R
import com.melretra.models.DownloadedPodcasts
import com.melretra.models.Podcast
import com.melretra.utils.Util
import com.melretra.utils.deletePodcast
import com.melretra.utils.downloadPodcast
import com.melretra.utils.encryptPodcast
import com.melretra.utils.removeDownloadEnqueue

import io.realm.Realm

import java.util.ArrayList

/**
 * listenerDownload gets true when a download starts and false when one is cancelled or deleted.
 * The other three callbacks receive the tapped episode.
 */
class EpisodesCategoryAdapter(
    var items: ArrayList<Podcast>,
    val context: Context,
    val listener: (Podcast) -> Unit,
    val listenerMore: (Podcast) -> Unit,
    val listenerDownload: (Podcast, Boolean) -> Unit,
    val listenerPlay: (Podcast) -> Unit,
) :
    RecyclerView.Adapter<EpisodesCategoryAdapter.ViewHolder>() {

    /**
     * getItemViewType returns only these two values, 0 for episode rows and 1 for the loading row.
     */
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    // Set while the placeholder row added by addNullData is the last item.
    private var isLoaderVisible = false

    /**
     * Loading rows are not bound, so they show their layout exactly as inflated.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder.itemViewType == VIEW_TYPE_ITEM) {
            holder.bindItems(
                items[position],
                context,
                listener,
                listenerMore,
                listenerDownload,
                listenerPlay
            )
        }

    }

    /**
     * Both layouts share ViewHolder, but bindItems is reached only for VIEW_TYPE_ITEM rows, so the
     * loading layout needs none of the ids that bindItems reads.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (viewType == VIEW_TYPE_ITEM) {
            val v =
                LayoutInflater.from(context).inflate(R.layout.item_episode_cat, parent, false)
            return ViewHolder(v)
        } else {
            val v =
                LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false)
            return ViewHolder(v)
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Runs on every bind, so every listener is replaced each time and holds the item and realm
         * of the latest bind.
         */
        fun bindItems(
            item: Podcast,
            context: Context,
            listener: (Podcast) -> Unit,
            listenerMore: (Podcast) -> Unit,
            listenerDownload: (Podcast, Boolean) -> Unit,
            listenerPlay: (Podcast) -> Unit,
        ) {
            itemView.findViewById<TextView>(R.id.lblTitle).text = item.title
            itemView.findViewById<TextView>(R.id.lblSubtitle).text = item.show.title
            itemView.findViewById<TextView>(R.id.lblDuration).text =
                Util.getDuration(item.duration)
            itemView.findViewById<ImageView>(R.id.iconPlay).setImageResource(if(item.isPlaying) R.drawable.ic_pause_mini else R.drawable.ic_play_mini)

            Glide.with(context)
                .load(item.avatar)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(10)))
                .placeholder(R.drawable.ic_loading)
                .into(itemView.findViewById<ImageView>(R.id.imgEpisode))

            itemView.setOnClickListener {
                listener(item)
            }

            itemView.findViewById<ImageView>(R.id.iconMore).setOnClickListener {
                listenerMore(item)
            }

            itemView.findViewById<ImageView>(R.id.imgEpisode).setOnClickListener {
                listenerPlay(item)
            }

            // A row recycled from another episode drops that episode's download progress; the tag
            // names the episode whose download may update the row.
            if (itemView.tag != item.uuid) {
                itemView.tag = item.uuid
                itemView.findViewById<FrameLayout>(R.id.frameProgress).visibility = View.INVISIBLE
                itemView.findViewById<ImageView>(R.id.imgDownload).visibility = View.VISIBLE
            }
            // This instance is captured by the click listeners below and used from them on the
            // main thread.
            val realm = Realm.getDefaultInstance()
            // A record with this uuid is written as soon as a download starts, so the downloaded
            // icon also shows while the download is still running.
            val download = realm.where(DownloadedPodcasts::class.java).equalTo("uuid", item.uuid).findFirst()
            if (download != null) {
                itemView.findViewById<ImageView>(R.id.imgDownload)
                    .setImageResource(R.drawable.ic_donwloaded_p)
            } else {
                itemView.findViewById<ImageView>(R.id.imgDownload)
                    .setImageResource(R.drawable.ic_download_white)
            }

            // Cancels a running download
            itemView.findViewById<FrameLayout>(R.id.frameProgress).setOnClickListener {
                // Queried again at click time, because the record may have been added or deleted
                // after this row was bound.
                val download = realm.where(DownloadedPodcasts::class.java).equalTo("uuid", item.uuid).findFirst()
                if (download != null) {
                    // Once the DownloadManager entry is gone, the polling thread's query finds no
                    // row and stops without sending a last message. That is why the views are
                    // reset here by hand.
                    removeDownloadEnqueue(download.idDownload, context)
                    itemView.findViewById<ImageView>(R.id.imgDownload)
                        .setImageResource(R.drawable.ic_download_white)
                    itemView.findViewById<ImageView>(R.id.imgDownload).visibility = View.VISIBLE
                    itemView.findViewById<FrameLayout>(R.id.frameProgress).visibility = View.INVISIBLE
                    listenerDownload(item,false)
                    // idDownload was already read above, because the download object is invalid
                    // after this transaction.
                    realm.executeTransaction(DeleteEpisodeTransaction(download))
                }
            }

            // Starts a download, or deletes the episode if it is already downloaded
            itemView.findViewById<ImageView>(R.id.imgDownload).setOnClickListener {
                val download = realm.where(DownloadedPodcasts::class.java).equalTo("uuid", item.uuid).findFirst()
                if (download == null) {
                    itemView.findViewById<ImageView>(R.id.imgDownload).visibility = View.INVISIBLE
                    itemView.findViewById<FrameLayout>(R.id.frameProgress).visibility = View.VISIBLE
                    // dlp is the DownloadManager id. It is stored in the record so that a later
                    // cancel or delete can remove the enqueued download.
                    val dlp = downloadPodcast(item.audioFile, "${item.uuid}.mp3",context)
                    Log.d("dlp: ", dlp.toString())

                    // The fields cross over: title holds the show title and subtitle holds the
                    // episode title.
                    realm.executeTransaction {
                        val episode = it.createObject(DownloadedPodcasts::class.java)
                        episode.uuid = item.uuid
                        episode.uuidShow = item.show.uuid
                        episode.title = item.show.title
                        episode.subtitle = item.title
                        episode.duration = item.duration
                        episode.avatar = item.avatar
                        episode.author = item.author
                        episode.idDownload = dlp
                    }
                    // Shared by the handler and the thread below. The thread clears it, and the
                    // handler reads it to hide the progress frame on the final message.
                    var downloading = true
                    // Updates the progress bar on the main thread; sizes arrive in MB
                    val handler = object : Handler(Looper.getMainLooper()) {
                        override fun handleMessage(inputMessage: Message) {
                            // what carries dlp, so only updates for this download touch the row.
                            // A recycled row that now shows another episode is left alone.
                            if (inputMessage.what == dlp.toInt() && itemView.tag == item.uuid) {
                                val downloadedMb = inputMessage.arg1
                                Log.d("downloaded ", downloadedMb.toString())
                                // DownloadManager reports -1 while the total size is unknown, and
                                // -1/1024/1024 is 0 in integer division. So max keeps its old
                                // value until a real size arrives.
                                if (inputMessage.arg2 > 0) {
                                    itemView.findViewById<ProgressBar>(R.id.progressDl).max = inputMessage.arg2
                                    itemView.findViewById<ProgressBar>(R.id.progressDl).secondaryProgress = inputMessage.arg2
                                }
                                itemView.findViewById<ProgressBar>(R.id.progressDl).progress = downloadedMb
                                if (!downloading) {
                                    itemView.findViewById<ImageView>(R.id.imgDownload).visibility = View.VISIBLE
                                    itemView.findViewById<FrameLayout>(R.id.frameProgress).visibility = View.INVISIBLE
                                }
                            }
                            super.handleMessage(inputMessage)
                        }
                    }
                    // Polls DownloadManager until the download finishes, fails or disappears
                    Thread(object : Runnable {
                        override fun run(){
                            while (downloading) {
                                val q = DownloadManager.Query()
                                q.setFilterById(dlp)
                                val m = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                                val cursor = m.query(q)
                                if (cursor.moveToFirst()) {
                                    // Integer division gives whole MB. For example, 52,428,800
                                    // bytes gives 50, and anything under 1,048,576 bytes gives 0,
                                    // so a small file shows no progress until it finishes.
                                    val bytesDownloaded: Int = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))/1024/1024
                                    val bytesTotal: Int = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))/1024/1024
                                    Log.d("bytesTotal ", bytesTotal.toString())
                                    if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                        // Runs on this background thread before the final message
                                        // is sent, so the row switches back to the icon only after
                                        // encryption returns.
                                        encryptPodcast(item.uuid, context)
                                        downloading = false
                                    } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                                        // A failed download ends polling too; its last message hides the
                                        // progress.
                                        downloading = false
                                    }
                                    // Sent on every pass, including the pass that cleared
                                    // downloading, so the handler gets a final message after
                                    // success or failure.
                                    val msg: Message = handler.obtainMessage()
                                    msg.what = dlp.toInt()
                                    msg.arg1 = bytesDownloaded
                                    msg.arg2 = bytesTotal
                                    handler.sendMessage(msg)
                                }
                                else {
                                    // No row means the download was cancelled or removed, so
                                    // polling ends without sending a message.
                                    downloading = false
                                }
                                cursor.close()
                            }
                        }
                    }).start()
                    // Set now while the icon is hidden. The icon becomes visible with this image
                    // when the handler sees that downloading is cleared.
                    itemView.findViewById<ImageView>(R.id.imgDownload)
                        .setImageResource(R.drawable.ic_donwloaded_p)
                    listenerDownload(item,true)
                } else {
                    // The order matters here. The id is read from the record before the
                    // transaction invalidates it, and the file is then removed by uuid.
                    removeDownloadEnqueue(download.idDownload, context)
                    realm.executeTransaction(DeleteEpisodeTransaction(download))
                    deletePodcast(item.uuid, context)
                    itemView.findViewById<ImageView>(R.id.imgDownload)
                        .setImageResource(R.drawable.ic_download_white)
                    listenerDownload(item,false)
                }
            }
        }
    }

    /**
     * Appends an empty Podcast as a placeholder. While isLoaderVisible is set, getItemViewType
     * maps the last position to the loading layout.
     */
    fun addNullData() {
        isLoaderVisible = true
        items.add(Podcast())
        notifyItemInserted(items.size - 1)
    }

    /**
     * Expects the placeholder to be the last item. For example, with 11 items, index 10 is
     * removed, the size becomes 10, and notifyItemRemoved(10) names the old position.
     */
    fun removeNull() {
        isLoaderVisible = false
        items.removeAt(items.size - 1)
        notifyItemRemoved(items.size)

    }

    /**
     * Only the last position, and only while isLoaderVisible is set, is a loading row.
     */
    override fun getItemViewType(position: Int): Int {
        // For example, with 5 items and the loader shown, position 4 is VIEW_TYPE_LOADING and
        // positions 0 to 3 are VIEW_TYPE_ITEM.
        if (isLoaderVisible) {
            return if (position == items.size - 1) {
                VIEW_TYPE_LOADING
            } else {
                VIEW_TYPE_ITEM
            }
        } else {
            return VIEW_TYPE_ITEM
        }
    }
}
