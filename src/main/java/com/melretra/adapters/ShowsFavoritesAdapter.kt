/*
 * Displays favorite Show posters in a RecyclerView using item_show_favorite rows, with an optional
 * loading row at the end. addNullData appends an empty Show and sets isLoaderVisible. The last
 * position then gets VIEW_TYPE_LOADING, which inflates item_loading and is never bound. removeNull
 * clears the flag and removes whichever item is last, so it must only follow addNullData. Each
 * regular row loads the show's avatar with 10 px rounded corners, sends row clicks to listener and
 * sends more-icon clicks to listenerMore.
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
import com.melretra.models.Show
import kotlinx.android.synthetic.main.item_show_favorite.view.*

class ShowsFavoritesAdapter(var items: ArrayList<Show>, val context: Context, val listener: (Show) -> Unit, val listenerMore: (Show) -> Unit) : RecyclerView.Adapter<ShowsFavoritesAdapter.ViewHolder>(){

    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    // Set while the placeholder row added by addNullData is the last item.
    private var isLoaderVisible = false

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Only VIEW_TYPE_ITEM rows receive data, and the loading row keeps its inflated layout.
        when(holder.itemViewType){
            VIEW_TYPE_ITEM -> {
                val item: Show = items[position]
                holder.bindItems(item, context, listener, listenerMore)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when(viewType){
            VIEW_TYPE_ITEM ->{
                val v: View = LayoutInflater.from(context).inflate(R.layout.item_show_favorite, parent, false)
                ViewHolder(v)
            }else ->{
            val v = LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false)
            ViewHolder(v)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // Appends an empty placeholder show for the loading row
    fun addNullData() {
        isLoaderVisible = true
        items.add(Show())
        // The placeholder lands at index size - 1. For example, 8 favorites become 9 items and
        // index 8 is inserted.
        notifyItemInserted(items.size - 1)
    }

    // Drops the placeholder added by addNullData
    fun removeNull() {
        isLoaderVisible = false
        items.removeAt(items.size -1)
        // After removeAt, size equals the removed index. For example, 9 items become 8 and index 8
        // is reported removed.
        notifyItemRemoved(items.size)
    }

    override fun getItemViewType(position: Int): Int {
        return if (isLoaderVisible) {
            // With the loader on and 9 items, only position 8 is VIEW_TYPE_LOADING.
            if (position == items.size - 1) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM
        } else {
            VIEW_TYPE_ITEM
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(item: Show, context: Context, listener: (Show) -> Unit, listenerMore: (Show) -> Unit) = with(itemView){
            Glide.with(context)
                .load(item.avatar)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(10)))
                .placeholder(R.drawable.ic_loading)
                .into(imgShow)

            setOnClickListener{listener(item)}

            iconMore.setOnClickListener{listenerMore(item)}
        }
    }
}
