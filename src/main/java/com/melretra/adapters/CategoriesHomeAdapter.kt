/*
 * Renders categories as coloured tiles inflated from item_cat and passes a tapped tile's Category
 * to listener. onBindViewHolder looks up the Category by position. ViewHolder.bindItems fills in
 * the name, paints the tile and wires the click.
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
import kotlinx.android.synthetic.main.item_cat.view.*

class CategoriesHomeAdapter(var items:List<Category>,
                            val context: Context,
                            val listener:(Category)->Unit):RecyclerView.Adapter<CategoriesHomeAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(items[position], context, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_cat,parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){

        fun bindItems(item: Category, context: Context, listener:(Category)->Unit){

            itemView.lblName.text = item.name
            // If item.color is not a colour string that Color.parseColor can read, such as
            // "#RRGGBB", parseColor throws and binding the row fails.
            itemView.bgCategory.setBackgroundColor(Color.parseColor(item.color))

            // Each bind replaces the previous click handler, so a reused tile never reports the
            // item it held before.
            itemView.setOnClickListener { listener(item) }

        }
    }
}
