/*
 * Shows categories as rows with a name and a selection icon, and lets the user toggle each one.
 * Rows are inflated from item_category, and onBindViewHolder passes the Category at each position
 * to ViewHolder.bindItems. The chosen state lives in each Category's selected flag, so whoever
 * holds the items list can read the choices afterwards.
 */
package com.melretra.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.melretra.R
import com.melretra.models.Category
import kotlinx.android.synthetic.main.item_category.view.*

class CategoriesAdapter(var items:List<Category>,
                        val context: Context,
                        val listener:(Category)->Unit):RecyclerView.Adapter<CategoriesAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(items[position], context, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_category,parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){

        fun bindItems(item: Category, context: Context, listener:(Category)->Unit){

            itemView.lblName.text = item.name
            // The icon is set from item.selected on every bind because a recycled row still shows
            // the drawable from its last item.
            itemView.iconSelected.setImageDrawable(
                ContextCompat.getDrawable(context,
                    if (item.selected) R.drawable.ic_seleccion1 else R.drawable.ic_seleccion2))

            itemView.setOnClickListener {
                // This flips the flag on the Category object itself, so the change stays in items
                // and a later rebind shows the same icon.
                item.selected = !item.selected
                itemView.iconSelected.setImageDrawable(
                    ContextCompat.getDrawable(context,
                        if (item.selected) R.drawable.ic_seleccion1 else R.drawable.ic_seleccion2))
            }
        }
    }
}
