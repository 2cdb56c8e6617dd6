/*
 * Shows podcast episodes as image tiles in a list that grows by pages, with a loading row at the
 * end while more load. addNullData appends an empty Podcast as a placeholder and sets
 * isLoaderVisible. getItemViewType then reports the last position as VIEW_TYPE_LOADING, so
 * item_loading is inflated for it and binding skips it. removeNull expects that placeholder to be
 * the last item.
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
import com.melretra.models.Podcast
import kotlinx.android.synthetic.main.item_show.view.*

class EpisodesHomeAdapter(var items:ArrayList<Podcast>,
                          val context: Context,
                          val listener:(Podcast)->Unit,
                          val listenerMore:(Podcast)->Unit):RecyclerView.Adapter<EpisodesHomeAdapter.ViewHolder>() {

    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    private var isLoaderVisible = false

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Loading rows have nothing to bind, so only item rows get a Podcast image and click
        // handlers.
        if (holder.itemViewType == VIEW_TYPE_ITEM){
            holder.bindItems(items[position], context, listener, listenerMore)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == VIEW_TYPE_ITEM) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_show,parent,false)
            ViewHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.item_loading,parent,false)
            ViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun addNullData() {
        isLoaderVisible = true
        items.add(Podcast())
        // After add, the placeholder sits at index size - 1, which is the position reported as
        // inserted.
        notifyItemInserted(items.size - 1)
    }

    fun removeNull() {
        isLoaderVisible = false
        items.removeAt(items.size - 1)
        // After removeAt the size has already dropped, so it equals the removed index. With 5
        // episodes plus the placeholder, index 5 is removed, size becomes 5, and position 5 is
        // reported.
        notifyItemRemoved(items.size)
    }

    override fun getItemViewType(position: Int): Int {
        return if (isLoaderVisible) {
            // For example, with 3 episodes plus the placeholder, items.size is 4, so position 3 is
            // the loading row and positions 0 to 2 are items.
            if (position == items.size - 1) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM
        } else {
            VIEW_TYPE_ITEM
        }
    }

    class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){

        fun bindItems(item: Podcast, context: Context, listener:(Podcast)->Unit, listenerMore:(Podcast)->Unit){

            val options = RequestOptions.bitmapTransform(RoundedCorners(10))

            Glide.with(context)
                .load(item.avatar)
                .apply(options)
                .placeholder(R.drawable.ic_loading)
                .into(itemView.imgShow)

            itemView.setOnClickListener { listener(item) }
            itemView.iconMore.setOnClickListener { listenerMore(item) }
        }
    }
}
