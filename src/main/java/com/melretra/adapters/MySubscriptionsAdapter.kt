/*
 * Shows subscribed shows as cards in a RecyclerView, each with a Glide-loaded image, a tap
 * callback and a "more" callback. It also supports a trailing loading row for paged loading.
 * addNullData appends an empty Show and sets isLoaderVisible, so getItemViewType gives the last
 * position the loading layout and onBindViewHolder skips binding it. removeNull clears the flag
 * and drops the last item, so the two calls must be made as a pair.
 */
package com.melretra.adapters

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.melretra.R
import com.melretra.models.Show
import kotlinx.android.synthetic.main.item_show_subscription.view.*

class MySubscriptionsAdapter( var items: ArrayList<Show>,
                             val context: Context,
                             val listener: (Show) -> Unit,
                             val listenerMore: (Show) -> Unit) :
    RecyclerView.Adapter<MySubscriptionsAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The image gets a rounded-corner radius of 20 pixels. Both branches of the unheard check
         * set a colour, so a recycled card never keeps the previous show's background. The cast
         * requires the item layout's root view to be a CardView, otherwise it throws
         * ClassCastException.
         */
        fun bindItems(
            item: Show, context: Context,
            listener: (Show) -> Unit,
            listenerMore: (Show) -> Unit
        ) {

            Glide.with(context)
                .load(item.avatar)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(20)))
                .placeholder(R.drawable.ic_loading)
                .into(itemView.imgShow)

            itemView.setOnClickListener { listener(item) }


            if (item.hasUnheardContent){
                (itemView as CardView).setCardBackgroundColor(Color.WHITE)
                Log.d("hasUnheardContentttt","hasUnheardContent")
            } else {
                (itemView as CardView).setCardBackgroundColor(Color.TRANSPARENT)
            }

            itemView.iconMore.setOnClickListener { listenerMore(item) }



        }
    }

    // These values are the view types returned by getItemViewType and checked in
    // onCreateViewHolder and onBindViewHolder.
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    // Set while the placeholder row added by addNullData is the last item.
    private var isLoaderVisible = false


    // Loading rows are never bound, so the placeholder Show's empty fields are never read.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder.itemViewType== VIEW_TYPE_ITEM)
            holder.bindItems(items[position], context, listener, listenerMore)
    }

    // Both layouts share one ViewHolder class, which is safe because bindItems, the only code
    // touching imgShow and iconMore, never runs for loading rows.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == VIEW_TYPE_ITEM) {
            val v =
                LayoutInflater.from(context).inflate(R.layout.item_show_subscription, parent, false)
            ViewHolder(v)
        }else{
            val v =
                LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false)
            ViewHolder(v)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // Example: with 10 shows, the placeholder lands at index 10 and the insert notification is for
    // position 10.
    fun addNullData() {
        isLoaderVisible = true
        // add an empty show as a placeholder item at the bottom
        items.add(Show())
        notifyItemInserted(items.size - 1)
    }

    // This always removes the last item, whatever it is, and an empty list makes removeAt throw.
    // Example: 11 items including the placeholder; index 10 is removed, size becomes 10, and
    // notifyItemRemoved(10) names the old index.
    fun removeNull() {
        isLoaderVisible = false
        items.removeAt(items.size - 1)
        notifyItemRemoved(items.size)
    }

    // Example: with 6 items and the loader shown, position 5 is loading and positions 0 to 4 are
    // regular rows.
    override fun getItemViewType(position: Int): Int {
        return if (isLoaderVisible) {
            if (position == items.size - 1) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM
        } else {
            VIEW_TYPE_ITEM
        }
    }
}
