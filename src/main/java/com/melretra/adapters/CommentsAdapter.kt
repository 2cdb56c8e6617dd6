/*
 * Lists comments, each with the author's name and avatar, the text, the date and the reply count.
 * Every row has two tap targets. onBindViewHolder hands the Comment at each position and both
 * callbacks to ViewHolder.bindItems. A tap on the row goes to listener and a tap on the menu icon
 * goes to listenerMenu. The menu icon appears only when the author matches the user stored under
 * PREFS_USER.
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
import com.melretra.models.Comment
import com.melretra.models.User
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_USER
import kotlinx.android.synthetic.main.item_comment.view.*

class CommentsAdapter(var items:List<Comment>,
                      val context: Context,
                      val listener:(Comment)->Unit,
                      val listenerMenu:(Comment)->Unit)
    :RecyclerView.Adapter<CommentsAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(items[position], context, listener, listenerMenu)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_comment,parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){

        fun bindItems(item: Comment, context: Context,
                      listener:(Comment)->Unit,
                      listenerMenu: (Comment) -> Unit){

            itemView.lblName.text = item.author.nickName
            itemView.lblComment.text = item.comment
            itemView.lblDate.text = item.creationDate
            // replies is converted to text because an Int passed straight to setText would be
            // treated as a string resource id.
            itemView.lblRepliesCount.text = item.replies.toString()

            // RoundedCorners takes a radius in pixels, so the avatar corners are rounded by 50 px
            // whatever the image size.
            val options = RequestOptions.bitmapTransform(RoundedCorners(50))

            // Glide shows default_avatar until the author's avatar has loaded.
            Glide.with(context)
                .load(item.author.avatar)
                .apply(options)
                .placeholder(R.drawable.default_avatar)
                .into(itemView.imgUser)

            itemView.setOnClickListener { listener(item) }
            itemView.iconMenu.setOnClickListener { listenerMenu(item) }

            // The menu is only shown on the signed-in user's own comments
            val currentUser = ModelPreferences(context).getObject(PREFS_USER, User::class.java)
            // The stored user is read again for every bound row. If none is stored,
            // currentUser?.memberId is null and the icon stays hidden unless author.userId is null
            // too.
            itemView.iconMenu.visibility = if (item.author.userId == currentUser?.memberId) View.VISIBLE else View.GONE

        }
    }
}
