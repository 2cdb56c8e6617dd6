/*
 * Lists podcast episodes in a RecyclerView, with an optional trailing loading row, and lets each
 * row start, cancel or remove an episode download. The adapter holds the item list and the loader
 * flag, and each bind looks up the episode's DownloadedPodcasts record in Realm to pick the
 * download icon. Starting a download enqueues it and saves a record. A background thread then
 * polls DownloadManager and posts progress to a main-looper Handler that updates the row, while
 * row tags keep recycled rows from showing another episode's progress. Callers learn of download
 * changes through listenerDownload.
 */
package com.melretra.adapters

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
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

/**
 * The four callbacks are passed down to every bound row: listener for the artwork, listenerMore
 * for the menu icon, listenerItem for the whole row, and listenerDownload with true when a
 * download starts and false when one is cancelled or removed. items is the caller's list and is
 * changed in place by addNullData and removeNull.
 */
class EpisodesAdapter(var items: ArrayList<Podcast>,
                      val context: Context,
                      val listener: (Podcast) -> Unit,
                      val listenerMore: (Podcast) -> Unit,
                      val listenerDownload: (Podcast, Boolean) -> Unit,
                      val listenerItem: (Podcast) -> Unit
                      ): RecyclerView.Adapter<EpisodesAdapter.ViewHolder>(){
    /**
     * Type 0 marks episode rows and type 1 the trailing loading row; getItemViewType and
     * onCreateViewHolder compare against these.
     */
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    /**
     * True while the last entry of items is the empty Podcast added by addNullData, which makes
     * that last position a loading row.
     */
    private var isLoaderVisible = false

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Loading rows have nothing to bind, so the empty Podcast at the end is never read.
        if (holder.itemViewType == VIEW_TYPE_ITEM) {
            val item = items[position]
            holder.bindItems(item, context, listener, listenerMore, listenerDownload, listenerItem)
        }
    }

    /**
     * Both layouts use the same ViewHolder class, but only item rows ever have bindItems called.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if(viewType == VIEW_TYPE_ITEM){
            val v = LayoutInflater.from(context).inflate(R.layout.item_episode, parent, false)
            return ViewHolder(v)
        }else{
            val v = LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false)
            return ViewHolder(v)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Appends an empty Podcast and sets the loader flag, so the new last position is drawn as a
     * loading row; with 20 episodes, position 20 becomes the loader and the count becomes 21.
     */
    fun addNullData(){
        isLoaderVisible = true
        items.add(Podcast())
        notifyItemInserted(items.size - 1)
    }

    /**
     * Must only follow addNullData, since it drops whatever is last in items, and on an empty list
     * removeAt(-1) throws. The removed position equals the new size, so 21 entries become 20 and
     * position 20 is reported removed.
     */
    fun removeNull(){
        isLoaderVisible = false
        items.removeAt(items.size - 1)
        notifyItemRemoved(items.size)
    }

    /**
     * Only the last position is a loading row, and only while the flag is set, so a real last
     * episode is never drawn as the loader.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isLoaderVisible)
            if (position == items.size - 1) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM
        else
            VIEW_TYPE_ITEM
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Fills one episode row and wires its click handlers. It also opens a default Realm
         * instance that the download handlers below keep using to look up, create and delete the
         * episode's DownloadedPodcasts record.
         */
        fun bindItems(item: Podcast,
                      context: Context,
                      listener: (Podcast) -> Unit,
                      listenerMore: (Podcast) -> Unit,
                      listenerDownload: (Podcast, Boolean) -> Unit,
                      listenerItem: (Podcast) -> Unit
        ) {
            itemView.findViewById<TextView>(R.id.lblTitle).text = item.title
            itemView.findViewById<TextView>(R.id.lblSubtitle).text = item.show.title
            itemView.findViewById<TextView>(R.id.lblDuration).text = Util.getDuration(item.duration)

            itemView.findViewById<ImageView>(R.id.iconPlay).setImageResource(
                if(item.isPlaying) R.drawable.ic_pause_mini else R.drawable.ic_play_mini
            )

            // Artwork loads asynchronously with corners rounded by a 10 pixel radius, showing
            // ic_loading until it arrives.
            Glide
                .with(context)
                .load(item.avatar)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(10)))
                .placeholder(R.drawable.ic_loading)
                .into(itemView.findViewById(R.id.imgEpisode))

            itemView.findViewById<ImageView>(R.id.imgEpisode).setOnClickListener {
                listener(item)
            }

            itemView.findViewById<ImageView>(R.id.iconMenu).setOnClickListener {
                listenerMore(item)
            }

            itemView.setOnClickListener {
                listenerItem(item)
            }

            // A row recycled from another episode drops that episode's download progress; the tag
            // names the episode whose download may update the row.
            if (itemView.tag != item.uuid) {
                itemView.tag = item.uuid
                itemView.findViewById<FrameLayout>(R.id.frameProgress).visibility = View.INVISIBLE
                itemView.findViewById<ImageView>(R.id.imgDownload).visibility = View.VISIBLE
            }
            // The stored record, not the download's status, decides the icon, so an episode counts
            // as downloaded as soon as its record is saved, even while it is still downloading.
            val realm = Realm.getDefaultInstance()
            var query = realm.where(DownloadedPodcasts::class.java)
            query = query.equalTo("uuid", item.uuid)
            val podc = query.findFirst()
            if (podc != null){
                //downloaded
                itemView.findViewById<ImageView>(R.id.imgDownload).setImageResource(R.drawable.ic_donwloaded_p)

            }else{
                itemView.findViewById<ImageView>(R.id.imgDownload).setImageResource(R.drawable.ic_download_white)
            }

            // Tapping the progress frame cancels a download: it dequeues it by the saved id,
            // resets the row to the download icon, tells the listener false and deletes the
            // record. Nothing happens when no record exists. Unlike removal through the icon
            // below, deletePodcast is not called here.
            itemView.findViewById<FrameLayout>(R.id.frameProgress).setOnClickListener {
                query = realm.where(DownloadedPodcasts::class.java)
                query = query.equalTo("uuid", item.uuid)
                val podcasts = query.findFirst()
                if(podcasts != null){
                    removeDownloadEnqueue(podcasts.idDownload, context)
                    itemView.findViewById<ImageView>(R.id.imgDownload).setImageResource(R.drawable.ic_download_white)
                    itemView.findViewById<ImageView>(R.id.imgDownload).visibility = View.VISIBLE
                    itemView.findViewById<FrameLayout>(R.id.frameProgress).visibility = View.INVISIBLE
                    listenerDownload(item, false)
                    realm.executeTransaction {
                        podcasts.deleteFromRealm()
                    }
                }

            }

            // The download icon toggles: with no record it starts a download, otherwise it removes
            // the existing one.
            itemView.findViewById<ImageView>(R.id.imgDownload).setOnClickListener {
                query = realm.where(DownloadedPodcasts::class.java)
                query = query.equalTo("uuid", item.uuid)
                val podcasts = query.findFirst()
                if(podcasts == null){
                    // The progress frame replaces the icon before the download is enqueued, so the
                    // row shows activity at once.
                    itemView.findViewById<ImageView>(R.id.imgDownload).visibility = View.INVISIBLE
                    itemView.findViewById<FrameLayout>(R.id.frameProgress).visibility = View.VISIBLE
                    // The file is named after the episode uuid with an .mp3 suffix. The returned
                    // id links the DownloadManager entry, the Realm record and the progress
                    // messages.
                    val dlp = downloadPodcast(item.audioFile, item.uuid + ".mp3", context)
                    Log.d("dlp: ", dlp.toString())
                    // The record is written right away, and it is what later binds and the cancel
                    // handler look up.
                    realm.executeTransaction {db: Realm ->
                        val model = db.createObject(DownloadedPodcasts::class.java)
                        model.uuid = item.uuid
                        model.uuidShow = item.show.uuid
                        model.title = item.show.title
                        model.subtitle = item.title
                        model.duration = item.duration
                        model.avatar = item.avatar
                        model.author = item.author
                        model.idDownload = dlp
                    }

                    // Shared by the polling thread, which clears it, and the handler, which reads
                    // it to hide the progress when the final message arrives.
                    var downloading = true
                    val handler: Handler = object : Handler(Looper.getMainLooper()) {
                        override fun handleMessage(msg: Message) {
                            // Messages carry the download id in what, so only updates for this
                            // download change this row.
                            // A recycled row that now shows another episode is left alone.
                            if(msg.what == dlp.toInt() && itemView.tag == item.uuid) {
                                // arg1 and arg2 hold whole megabytes, not bytes, because the
                                // thread divides both by 1024 twice.
                                val bytesDownloaded = msg.arg1
                                Log.d("downloaded ", bytesDownloaded.toString())
                                val bytesTotal = msg.arg2
                                // A total that is unknown or under 1 MB arrives as 0 (700,000
                                // bytes / 1024 / 1024 = 0, and -1 also truncates to 0), so the
                                // bar's max is only set for positive totals.
                                if (bytesTotal > 0) {
                                    itemView.findViewById<ProgressBar>(R.id.progressDl).max = bytesTotal
                                    itemView.findViewById<ProgressBar>(R.id.progressDl).secondaryProgress = bytesTotal
                                }
                                itemView.findViewById<ProgressBar>(R.id.progressDl).progress = bytesDownloaded
                                // downloading is false only after the thread has seen success or
                                // failure, so the last message brings back the icon.
                                if(!downloading) {
                                    itemView.findViewById<ImageView>(R.id.imgDownload).visibility = View.VISIBLE
                                    itemView.findViewById<FrameLayout>(R.id.frameProgress).visibility = View.INVISIBLE
                                }

                            }
                            super.handleMessage(msg)
                        }
                    }

                    Thread { // keep checking download progress until the download ends
                        while (downloading){
                            // Each pass queries DownloadManager for this download id alone and
                            // closes its cursor at the end.
                            val q = DownloadManager.Query()
                            q.setFilterById(dlp)
                            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                            val cursor: Cursor = manager.query(q)
                            cursor.let {
                                // If the query returns no row for this id, polling stops without
                                // posting any message.
                                if(it.moveToFirst()) {

                                    // Integer division turns bytes into whole megabytes: 5,767,168
                                    // bytes gives 5632 and then 5.
                                    val bytesDownloaded = it.getInt(
                                        it.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                                    )/1024 / 1024
                                    val bytesTotal =
                                        it.getInt(it.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))/1024/1024
                                    Log.d("bytesTotal ", bytesTotal.toString())

                                        if(it.getInt(
                                                it.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                            == DownloadManager.STATUS_SUCCESSFUL
                                        ){
                                            // On success, encryptPodcast runs with the uuid on
                                            // this background thread before polling stops.
                                            encryptPodcast(item.uuid, context)
                                            downloading = false
                                        } else if (it.getInt(it.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                                            // A failed download ends polling too; its last message hides the
                                            // progress.
                                            downloading = false
                                        }

                                        // A message is posted on every pass that found the row,
                                        // including the last one, which carries the final sizes.
                                        val msg = handler.obtainMessage()
                                        msg.what = dlp.toInt()
                                        msg.arg1 = bytesDownloaded
                                        msg.arg2 = bytesTotal
                                        handler.sendMessage(msg)

                                } else downloading = false
                            }
                            cursor.close()
                        }
                    }.start()

                    // The downloaded icon is set at once but stays hidden under the progress frame
                    // until the last message.
                    itemView.findViewById<ImageView>(R.id.imgDownload).setImageResource(R.drawable.ic_donwloaded_p)
                    listenerDownload(item, true)
                }else{
                    // Removing an existing download dequeues it, deletes the record in a Realm
                    // transaction and calls deletePodcast with the uuid, then resets the icon and
                    // tells the listener false.
                    removeDownloadEnqueue(podcasts.idDownload, context)
                    realm.executeTransaction {
                        podcasts.deleteFromRealm()
                    }

                    deletePodcast(item.uuid, context)
                    itemView.findViewById<ImageView>(R.id.imgDownload).setImageResource(R.drawable.ic_download_white)
                    listenerDownload(item, false)
                }

            }

        }
    }
}
