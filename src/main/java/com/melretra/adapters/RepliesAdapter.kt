/*
 * Displays a list of Reply objects in a RecyclerView, one item_comment row per reply.
 * onCreateViewHolder inflates the row and onBindViewHolder passes the reply at that position, with
 * both callbacks, to ViewHolder.bindItems. bindItems fills the name, text, date and avatar. A row
 * click calls listener, and the menu icon calls listenerMenu when the reply author's userId
 * matches the memberId of the User stored under PREFS_USER.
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
import com.melretra.models.Reply
import com.melretra.models.User
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_USER
import kotlinx.android.synthetic.main.item_comment.view.*

class RepliesAdapter(var items: List<Reply>, val context: Context, val listener: (Reply) -> Unit, val listenerMenu: (Reply) -> Unit) : RecyclerView.Adapter<RepliesAdapter.ViewHolder>(){

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.bindItems(item, context, listener, listenerMenu)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(item: Reply, context: Context, listener: (Reply) -> Unit, listenerMenu: (Reply) -> Unit) = with(itemView){
            lblName.text = item.author.nickName
            lblComment.text = item.reply
            lblDate.text = item.creationDate

            // RoundedCorners(50) rounds the avatar with a 50 px corner radius, and default_avatar
            // shows until the image loads.
            Glide.with(context)
                .load(item.author.avatar)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(50)))
                .placeholder(R.drawable.default_avatar)
                .into(imgUser)

            setOnClickListener{listener(item)}
            // These views come with the shared item_comment layout and are hidden on reply rows.
            iconReply.visibility = View.GONE
            lblRepliesCount.visibility = View.GONE

            // The menu is only shown on replies written by the signed-in user
            val userId = item.author.userId
            // The stored user is read again on every bind.
            val user   = ModelPreferences(context).getObject(PREFS_USER, User::class.java)
            // If no user is stored, user?.memberId is null, so the icon shows only when userId is
            // also null.
            iconMenu.visibility = if(userId == user?.memberId) View.VISIBLE else View.GONE

            iconMenu.setOnClickListener{listenerMenu(item)}

        }
    }
}
