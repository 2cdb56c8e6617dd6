/*
 * Shows a list of podcast episodes in which the first row is a fixed featured banner and every
 * other row shows an episode with play and download controls. onCreateViewHolder inflates
 * item_dest rows, and onBindViewHolder passes each episode, its position and the three callbacks
 * to ViewHolder.bindItems. bindItems wires the clicks and reads each episode's download state from
 * Realm. Starting a download enqueues it with DownloadManager, records a DownloadedPodcasts entry,
 * and starts a background thread that polls the download and posts progress to a main-looper
 * Handler, which updates the row. Tapping again, or tapping the progress frame, removes the queued
 * download and its Realm entry and reports the change through listenerDownload.
 */
package com.melretra.adapters

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.graphics.Color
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
import com.melretra.utils.deletePodcast
import com.melretra.utils.downloadPodcast
import com.melretra.utils.encryptPodcast
import com.melretra.utils.removeDownloadEnqueue

import io.realm.Realm

import kotlinx.android.synthetic.main.item_dest.view.*

class DestAdapter(var items : List<Podcast>, val context: Context, val listener: (Podcast, Int) -> Unit, val listenerDownload: (Podcast, Boolean) -> Unit, val listenerPlay: (Podcast) -> Unit) : RecyclerView.Adapter<DestAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position is passed along so bindItems can treat row 0 as the banner and hand the
        // position back to the row click listener.
        holder.bindItems(items[position], context, listener, listenerDownload, listenerPlay, position)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DestAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_dest, parent, false)
        return ViewHolder(v)
    }
    override fun getItemCount(): Int {
        return items.size
    }
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Rows are recycled, so every visibility, alpha, label and listener set on one branch is
         * set again on the other; otherwise a row would keep state from the episode it showed
         * before.
         */
        fun bindItems(
            item: Podcast,
            context: Context,
            listener: (Podcast, Int) -> Unit,
            listenerDownload: (Podcast, Boolean) -> Unit,
            listenerPlay: (Podcast) -> Unit,
            position: Int
        ) {
            // The row click fires for the banner row too, with the episode at index 0 and position
            // 0.
            itemView.setOnClickListener {
                listener(item, position)
            }
            // Row 0 always shows the banner drawable, whatever data the episode at index 0
            // carries.
            if (position==0){//Poner el banner de destacado
                Glide.with(context)
                    .load(R.drawable.destacado1)
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(10)))
                    .placeholder(R.drawable.ic_loading)
                    .into(itemView.imgEpisode)
                // The banner hides the data and download controls and resets alpha to 1.0, because
                // a recycled episode row arrives dimmed to 0.5.
                itemView.layoutData.visibility=View.GONE
                itemView.layoutDl.visibility=View.GONE
                itemView.imgEpisode.alpha=1.0f
            }
            else {
                // These are restored because a recycled banner row arrives with both layouts
                // hidden.
                itemView.layoutData.visibility = View.VISIBLE
                itemView.layoutDl.visibility = View.VISIBLE
                itemView.imgEpisode.alpha = 0.5f
                itemView.lblName.text = item.title
                itemView.lblTitle.text = item.show.title
                itemView.layoutPlay.setOnClickListener {
                    listenerPlay(item)
                }
                // A row recycled from another episode drops that episode's download progress; the tag
                // names the episode whose download may update the row.
                if (itemView.tag != item.uuid) {
                    itemView.tag = item.uuid
                    itemView.frameProgress.visibility = View.INVISIBLE
                }
                // This Realm instance is captured by the click listeners below, which query and
                // write through it when tapped later on the main thread.
                val realm = Realm.getDefaultInstance()
                var query = realm.where(DownloadedPodcasts::class.java)
                val podcasts = query.equalTo(
                    "uuid",
                    item.uuid
                ).findFirst()
                // An entry with this uuid is what marks the row as "Descargado". The entry is
                // written when the download is enqueued, so the row already shows as downloaded
                // while the file is still arriving.
                if (podcasts != null) {
                    itemView.imgDownload.setImageResource(R.drawable.ic_donwloaded_p)
                    itemView.lblDownload.setTextColor(Color.parseColor("#00FF20"))
                    itemView.lblDownload.text = "Descargado"
                } else {
                    itemView.imgDownload.setImageResource(R.drawable.ic_download_white)
                    itemView.lblDownload.setTextColor(Color.WHITE)
                    itemView.lblDownload.text = "Descargar"
                }
                // The progress frame is only visible during a download, so tapping it cancels: it
                // dequeues the download, restores the "Descargar" state, reports false and deletes
                // the Realm entry. Unlike the removal branch of layoutDl, it does not call
                // deletePodcast.
                itemView.frameProgress.setOnClickListener {
                    query = realm.where(DownloadedPodcasts::class.java)
                    val podcasts = query.equalTo(
                        "uuid",
                        item.uuid
                    ).findFirst()
                    if (podcasts != null) {
                        // idDownload is read while the managed object still exists; after
                        // deleteFromRealm a Realm object can no longer be read.
                        removeDownloadEnqueue(
                            podcasts.idDownload,
                            context
                        )//Quita el podcast de las descargas
                        itemView.imgDownload.setImageResource(R.drawable.ic_download_white)
                        itemView.lblDownload.setTextColor(Color.WHITE)
                        itemView.lblDownload.text = "Descargar"
                        itemView.layoutDl.visibility = View.VISIBLE
                        itemView.frameProgress.visibility = View.INVISIBLE
                        listenerDownload(item, false)
                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(realm: Realm) {
                                podcasts.deleteFromRealm()
                            }
                        })
                    }
                }
                itemView.layoutDl.setOnClickListener {
                    val query = realm.where(DownloadedPodcasts::class.java)
                    val podcasts = query.equalTo(
                        "uuid",
                        item.uuid
                    ).findFirst()
                    if (podcasts == null) {//Si aún no lo ha descargado
                        itemView.layoutDl.visibility = View.INVISIBLE
                        itemView.frameProgress.visibility = View.VISIBLE
                        // The file is named after the episode uuid plus ".mp3". The returned
                        // download id is kept both for polling and in idDownload, so a later tap
                        // can dequeue it.
                        val dlp = downloadPodcast(
                            item.audioFile,
                            item.uuid + ".mp3",
                            context
                        )//Descarga el podcast
                        Log.d("dlp: ", dlp.toString())
                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(realm: Realm) {
                                val downloadedPodcasts =
                                    realm.createObject(DownloadedPodcasts::class.java)
                                downloadedPodcasts.uuid = item.uuid
                                downloadedPodcasts.uuidShow = item.show.uuid
                                downloadedPodcasts.title = item.show.title
                                downloadedPodcasts.subtitle = item.title
                                downloadedPodcasts.duration = item.duration
                                downloadedPodcasts.avatar = item.avatar
                                downloadedPodcasts.author = item.author
                                downloadedPodcasts.idDownload = dlp
                            }
                        })
                        // The polling thread writes this flag and the handler reads it. A success
                        // or failure status clears it before that iteration's message is sent, so
                        // the handler's last message restores layoutDl and hides the progress
                        // frame.
                        var downloading = true
                        @SuppressLint("HandlerLeak")
                        val handler = object : Handler(Looper.getMainLooper()) {
                            override fun handleMessage(msg: Message) {
                                // msg.what carries the download id cut to an Int, so this handler
                                // only reacts to messages tagged with its own download.
                                // A recycled row that now shows another episode is left alone.
                                if (msg.what == dlp.toInt() && itemView.tag == item.uuid) {
                                    // Both arguments are whole megabytes. For example, 5,767,168
                                    // bytes becomes 5,767,168 / 1024 / 1024 = 5.
                                    val dlProgress = msg.arg1
                                    val bytesTotal = msg.arg2
                                    // DownloadManager reports a total of -1 until the size is
                                    // known. Integer division turns -1 / 1024 / 1024 into 0, so
                                    // this check skips unknown sizes and files under 1 MB and
                                    // leaves the bar's max unchanged.
                                    if (bytesTotal > 0) {
                                        itemView.progressDl.max = bytesTotal
                                        itemView.progressDl.secondaryProgress = bytesTotal
                                    }
                                    itemView.progressDl.progress = dlProgress
                                    if (!downloading) {
                                        itemView.layoutDl.visibility = View.VISIBLE
                                        itemView.frameProgress.visibility = View.INVISIBLE
                                    }
                                }
                                super.handleMessage(msg)
                            }
                        }
                        // Each pass of the loop builds a new query filtered to this one download
                        // id and reads its current row.
                        Thread(Runnable {
                            while (downloading) {
                                val q =
                                    DownloadManager.Query()
                                q.setFilterById(dlp)
                                val dm =
                                    context.getSystemService(
                                        Context.DOWNLOAD_SERVICE
                                    ) as DownloadManager
                                // The loop keeps polling until the download succeeds or fails, or
                                // its row is no longer returned by the query.
                                val cursor = dm.query(q)
                                // When the query returns no row, as after the download is removed
                                // from the queue, polling stops and no message is sent for that
                                // pass.
                                if (cursor.moveToFirst()) {
                                    val bytesDownloaded =
                                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                                            .div(1024).div(1024)
                                    val bytesTotal =
                                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                                            .div(1024).div(1024)
                                    Log.d(
                                        "bytesTotal ",
                                        bytesTotal.toString()
                                    )
                                    val dlStatus =
                                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                    // encryptPodcast runs on this polling thread as soon as the
                                    // success status is seen, before the loop ends.
                                    if (dlStatus == DownloadManager.STATUS_SUCCESSFUL) {
                                        encryptPodcast(
                                            item.uuid,
                                            context
                                        )//Encripta el podcast
                                        downloading = false
                                    } else if (dlStatus == DownloadManager.STATUS_FAILED) {
                                        // A failed download ends polling too; its last message hides the
                                        // progress.
                                        downloading = false
                                    }
                                    // The message carries the download id in what, so the handler
                                    // can ignore messages for other downloads.
                                    val m = handler.obtainMessage()
                                    m.what = dlp.toInt()
                                    m.arg1 = bytesDownloaded
                                    m.arg2 = bytesTotal
                                    handler.sendMessage(m)
                                } else
                                    downloading = false
                                cursor.close()
                            }
                        }).start()
                        // The row switches to "Descargado" and reports true right after
                        // enqueueing, without waiting for the download to finish.
                        itemView.imgDownload.setImageResource(R.drawable.ic_donwloaded_p)
                        itemView.lblDownload.setTextColor(Color.parseColor("#00FF20"))
                        itemView.lblDownload.text = "Descargado"
                        listenerDownload(item, true)
                    } else {//Si ya lo descargó
                        // This branch undoes a download: it dequeues the id, deletes the Realm
                        // entry, deletes the stored file by uuid and restores the "Descargar"
                        // state. idDownload is read before the delete for the same reason as in
                        // the cancel listener.
                        removeDownloadEnqueue(
                            podcasts.idDownload,
                            context
                        )//Quita el podcast de las descargas
                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(realm: Realm) {
                                podcasts.deleteFromRealm()
                            }
                        })
                        deletePodcast(item.uuid, context)
                        itemView.imgDownload.setImageResource(R.drawable.ic_download_white)
                        itemView.lblDownload.setTextColor(Color.WHITE)
                        itemView.lblDownload.text = "Descargar"
                        listenerDownload(item, false)
                    }
                }
                // Episode rows load the avatar with the same 10-pixel rounded corners and loading
                // placeholder as the banner.
                Glide.with(context)
                    .load(item.avatar)
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(10)))
                    .placeholder(R.drawable.ic_loading)
                    .into(itemView.imgEpisode)
            }
        }

    }
}
