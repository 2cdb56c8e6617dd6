/*
 * Lists episode notifications, each showing a title, show name, duration and a rounded image, plus
 * play state and a dim overlay for read items. The list is split into two sections by a header
 * inside the rows: position 0 shows the "NUEVAS" header, and the position stored in indexReaded
 * shows the "VISTAS" header. The caller sets that position through indexReaded(), and each bind
 * reads it. Taps on the row, the more icon and the image go to separate callbacks supplied by the
 * caller.
 */
package com.melretra.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.melretra.R
import com.melretra.models.NotificationPia
import com.melretra.utils.Util
import kotlinx.android.synthetic.main.item_notification.view.*

class NotificationsAdapter ( var items: ArrayList<NotificationPia>,
                             val context: Context,
                             val listener: (NotificationPia) -> Unit,
                             val listenerMore: (NotificationPia) -> Unit,
                             val listenerDownload: (NotificationPia, Boolean) -> Unit,
                             val listenerPlay: (NotificationPia) -> Unit) :
    RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {

    // With the default 0, the position-0 check wins, so only the "NUEVAS" header appears.
    var indexReaded = 0

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Example: with indexReaded = 3, position 0 shows "NUEVAS", position 3 shows "VISTAS", and
         * every other row hides its header.
         */
        fun bindItems(
            item: NotificationPia,
            context: Context,
            listener: (NotificationPia) -> Unit,
            listenerMore: (NotificationPia) -> Unit,
            listenerDownload: (NotificationPia, Boolean) -> Unit,
            listenerPlay: (NotificationPia) -> Unit,
            position : Int,
            indexReaded : Int
        ) {

            //VISTAS HEADER
            if (position==0){
                itemView.tvHeader.text = "NUEVAS"
                itemView.layHeader.visibility = View.VISIBLE
            } else if (position==indexReaded){
                itemView.tvHeader.text = "VISTAS"
                itemView.layHeader.visibility = View.VISIBLE
            } else {
                // Hiding the header explicitly is needed because holders are recycled and could
                // otherwise keep a header from an earlier position.
                itemView.layHeader.visibility = View.GONE
            }

            itemView.lblTitle.text = item.episode.title
            itemView.lblSubtitle.text = item.episode.show.title
            itemView.lblDuration.text = Util.getDuration(item.episode.duration)

            //PLAYING
            if (item.episode.isPlaying){
                // The icon reflects isPlaying only at bind time, so a change in play state shows
                // only after the row is rebound.
                itemView.iconPlay.setImageResource(R.drawable.ic_pause_mini)
            } else {
                itemView.iconPlay.setImageResource(R.drawable.ic_play_mini)
            }
            //OPAQUE
            if (item.readed){
                // Read items get a visible overlay, and unread items hide it so recycled rows are
                // reset.
                itemView.viewOpaque.visibility = View.VISIBLE
            } else {
                itemView.viewOpaque.visibility = View.GONE

            }

            // The episode image gets a rounded-corner radius of 10 pixels and shows ic_loading
            // until it loads.
            Glide.with(context)
                .load(item.episode.avatar)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(10)))
                .placeholder(R.drawable.ic_loading)
                .into(itemView.imgEpisode)

            // The whole notification area opens the item, the more icon opens extra options, and
            // the image itself triggers the play callback.
            itemView.layNotification.setOnClickListener { listener(item)
            }
            itemView.iconMore.setOnClickListener { listenerMore(item) }
            itemView.imgEpisode.setOnClickListener { listenerPlay(item) }


        }
    }

    // The adapter position is passed so bindItems can compare it with indexReaded to decide which
    // header to show.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.bindItems(item,
            context,
            listener,
            listenerMore,
            listenerDownload,
            listenerPlay,
            position,
            indexReaded = indexReaded)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // This only stores the index and sends no change notification, so rows already bound keep
    // their old headers until the caller refreshes the list.
    fun indexReaded(index: Int) {
        this.indexReaded = index
    }
}
