/*
 * Shows podcast episodes in a RecyclerView, with an optional trailing loading row, and lets each
 * row play, open, show more for, download, cancel or remove an episode. During binding, Realm is
 * checked for a DownloadedPodcasts record with the episode's uuid to choose the download icon.
 * Starting a download enqueues it and stores a record holding the download id. A background thread
 * then polls the download manager and posts progress to a main-looper Handler. The row's view tag
 * holds the episode uuid so progress updates skip rows recycled for other episodes, and
 * listenerDownload receives true when a download starts and false when one is cancelled or
 * removed.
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
import kotlinx.android.synthetic.main.item_episode_cat.view.*

class EpisodesFavoritesAdapter(
    var items: ArrayList<Podcast>,
    val context: Context,
    val listener: (Podcast) -> Unit,
    val listenerItem: (Podcast) -> Unit,
    val listenerDownload: (Podcast,Boolean) -> Unit,
    val listenerMore: (Podcast) -> Unit
) : RecyclerView.Adapter<EpisodesFavoritesAdapter.ViewHolder>() {
    // Value for episode rows; getItemViewType returns it for every position except the trailing
    // loader row.
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    // Set while the placeholder row added by addNullData is the last item.
    private var isLoaderVisible = false
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder.itemViewType == VIEW_TYPE_ITEM) {
            // Only episode rows are bound, so the empty Podcast added by addNullData never has its
            // fields read.
            holder.bindItems(items[position], context, listener, listenerItem,listenerDownload, listenerMore)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == VIEW_TYPE_ITEM) {
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_episode_cat, parent, false))
        } else {
            // The loading row uses the same ViewHolder class, but bindItems is never called on it,
            // so the episode views it lacks are never looked up.
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // Adds one placeholder at the end; it must be undone by removeNull before further items are
    // appended, otherwise the placeholder would no longer be last and would show as an episode
    // row.
    fun addNullData() {
        isLoaderVisible = true
        items.add(Podcast())
        notifyItemInserted(items.size - 1)
    }

    // Assumes the last item is the placeholder; on an empty list removeAt(-1) throws
    // IndexOutOfBoundsException.
    fun removeNull() {
        isLoaderVisible = false
        items.removeAt(items.size - 1)
        // After removal, size equals the old last index: with 11 items, index 10 is removed, size
        // becomes 10, and position 10 is reported removed.
        notifyItemRemoved(items.size)
    }

    override fun getItemViewType(position: Int): Int {
        return if (isLoaderVisible) {
            // Only the last position is the loader, and only while the flag is set.
            if (position == items.size - 1) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM
        } else {
            VIEW_TYPE_ITEM
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(
            item: Podcast,
            context: Context,
            listener: (Podcast) -> Unit,
            listenerItem: (Podcast) -> Unit,
            listenerDownload: (Podcast, Boolean) -> Unit,
            listenerMore: (Podcast) -> Unit
        ) {
            itemView.lblTitle.text = item.title
            itemView.lblSubtitle.text = item.show.title
            itemView.lblDuration.text = Util.getDuration(item.duration)
            Glide
                .with(context)
                .load(item.avatar)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(10)))
                .placeholder(R.drawable.ic_loading)
                .into(itemView.imgEpisode)
            itemView.iconPlay.setImageResource(if (item.isPlaying) R.drawable.ic_pause_mini else R.drawable.ic_play_mini)
            itemView.imgEpisode.setOnClickListener {
                listener(item)
            }
            itemView.iconMore.setOnClickListener {
                listenerMore(item)
            }
            itemView.setOnClickListener {
                listenerItem(item)
            }
            // A row recycled from another episode drops that episode's download progress; the tag
            // names the episode whose download may update the row.
            if (itemView.tag != item.uuid) {
                itemView.tag = item.uuid
                itemView.frameProgress.visibility = View.INVISIBLE
                itemView.imgDownload.visibility = View.VISIBLE
            }
            // The same Realm instance is captured by the click handlers below, which query again
            // at tap time because a download may have been started or removed since this bind.
            val realm = Realm.getDefaultInstance()
            val episodes = realm.where(DownloadedPodcasts::class.java)
            // A record exists from the moment a download is enqueued, so an in-progress download
            // already shows the downloaded icon.
            if (episodes.equalTo("uuid", item.uuid).findFirst() != null) {
                itemView.imgDownload.setImageResource(R.drawable.ic_donwloaded_p)
            } else {
                itemView.imgDownload.setImageResource(R.drawable.ic_download_white)
            }
            // Tapping the progress frame cancels a download in progress and restores the row to
            // its not-downloaded state.
            itemView.frameProgress.setOnClickListener {
                val episodes = realm.where(DownloadedPodcasts::class.java)
                val episode = episodes.equalTo("uuid", item.uuid).findFirst()
                if (episode != null) {
                    // The id is read before deleteFromRealm, because Realm throws when a deleted
                    // managed object is accessed.
                    removeDownloadEnqueue(episode.idDownload, context)
                    itemView.imgDownload.setImageResource(R.drawable.ic_download_white)
                    itemView.imgDownload.visibility = View.VISIBLE
                    itemView.frameProgress.visibility = View.INVISIBLE
                    listenerDownload(item,false)
                    realm.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm) {
                            episode.deleteFromRealm()
                        }
                    })
                }
            }
            itemView.imgDownload.setOnClickListener {
                val episodes = realm.where(DownloadedPodcasts::class.java)
                val episode = episodes.equalTo("uuid", item.uuid).findFirst()
                if (episode == null) {
                    itemView.imgDownload.visibility = View.INVISIBLE
                    itemView.frameProgress.visibility = View.VISIBLE
                    // The returned id is used as the download manager id for polling and is stored
                    // in the record; the file is named after the episode uuid.
                    val dlp = downloadPodcast(item.audioFile, item.uuid + ".mp3", context)
                    Log.d("dlp: ", dlp.toString())
                    realm.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm) {
                            val podcast = realm.createObject(DownloadedPodcasts::class.java)
                            podcast.uuid = item.uuid
                            podcast.uuidShow = item.show.uuid
                            podcast.title = item.show.title
                            podcast.subtitle = item.title
                            podcast.duration = item.duration
                            podcast.avatar = item.avatar
                            podcast.author = item.author
                            // Stored so that a later cancel or remove can find this download in
                            // the manager queue.
                            podcast.idDownload = dlp
                        }
                    })
                    // Written by the polling thread and read by the handler to tell whether a
                    // message is the last one for this download.
                    var downloading = true
                    val handler = object : Handler(Looper.getMainLooper()) {
                        override fun handleMessage(msg: Message) {
                            // Only messages tagged with this row's download id update the bar, so
                            // posts from other downloads sharing the main looper are ignored.
                            // A recycled row that now shows another episode is left alone.
                            if (msg.what == dlp.toInt() && itemView.tag == item.uuid) {
                                val bytesDownloaded = msg.arg1
                                Log.d("downloaded ", bytesDownloaded.toString())
                                val bytesTotal = msg.arg2
                                if (bytesTotal > 0) {
                                    // Setting secondaryProgress to the total fills the bar's
                                    // background track.
                                    itemView.progressDl.max = bytesTotal
                                    itemView.progressDl.secondaryProgress = bytesTotal
                                }
                                itemView.progressDl.progress = bytesDownloaded
                                // Once polling has stopped, the final message hides the progress
                                // bar and shows the icon again.
                                if (!downloading) {
                                    itemView.imgDownload.visibility = View.VISIBLE
                                    itemView.frameProgress.visibility = View.INVISIBLE
                                }
                            }
                            super.handleMessage(msg)
                        }
                    }
                    // Polls the download manager and posts progress (in MB) until the download ends
                    Thread(Runnable {
                        while (downloading) {

                            val q = DownloadManager.Query()
                            q.setFilterById(dlp)
                            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                            val cursor = manager.query(q)
                            // If the manager has no row for this id, polling ends without posting
                            // a message.
                            if (cursor.moveToFirst()) {
                                val bytesDownloaded =
                                    cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) / 1024 / 1024

                                val bytesTotal =
                                    cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)) / 1024 / 1024
                                Log.d("bytesTotal ", bytesTotal.toString())
                                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                    // Encryption runs on this polling thread before the final
                                    // message is posted.
                                    encryptPodcast(item.uuid,context)
                                    downloading = false
                                } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                                    // A failed download ends polling too; its last message hides the
                                    // progress.
                                    downloading = false
                                }
                                val msg = handler.obtainMessage()
                                // Tags the message with the download id so the handler's check
                                // matches only this download.
                                msg.what = dlp.toInt()
                                msg.arg1 = bytesDownloaded
                                msg.arg2 = bytesTotal
                                handler.sendMessage(msg)

                            }else{
                                downloading = false
                            }
                            cursor.close()
                        }
                    }).start()
                    // The icon is switched at once rather than when the download completes,
                    // matching the bind-time check since the record now exists.
                    itemView.imgDownload.setImageResource(R.drawable.ic_donwloaded_p)
                    listenerDownload(item,true)
                } else {
                    // The episode already has a record, so tapping removes it: the download leaves
                    // the queue, the record is deleted, and deletePodcast is called with the uuid.
                    removeDownloadEnqueue(episode.idDownload, context)
                    realm.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm) {
                            episode.deleteFromRealm()
                        }
                    })
                    // Runs after the transaction; only the uuid is needed, so the deleted record
                    // is not read again.
                    deletePodcast(item.uuid,context)
                    itemView.imgDownload.setImageResource(R.drawable.ic_download_white)
                    listenerDownload(item,false)
                }

            }
        }
    }
}
