/*
 * Shows every category as a coloured tile with its name, and reports taps to the caller. Rows are
 * inflated from item_cat_all, and the Category at each position goes to ViewHolder.bindItems. That
 * method sets the label, the background colour and the click listener.
 */
package com.melretra.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melretra.R
import com.melretra.models.Category
import kotlinx.android.synthetic.main.item_cat_all.view.*

class CategoriesAllAdapter(var items:List<Category>,
                           val context: Context,
                           val listener:(Category)->Unit):RecyclerView.Adapter<CategoriesAllAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(items[position], context, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_cat_all,parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){

        fun bindItems(item: Category, context: Context, listener:(Category)->Unit){

            itemView.lblName.text = item.name
            // item.color must be a string that Color.parseColor accepts, such as "#RRGGBB";
            // otherwise parseColor throws IllegalArgumentException while binding.
            itemView.bgCategory.setBackgroundColor(Color.parseColor(item.color))

            // The listener is set again on each bind, so a recycled tile reports the Category it
            // now shows.
            itemView.setOnClickListener { listener(item) }

        }
    }
}
