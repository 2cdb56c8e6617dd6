/*
 * Shows a menu dialog for one item, with labels and visible rows set from the arguments Bundle,
 * and passes taps on each row to an OnItemClickListener. newInstance packs the item name and four
 * flags into that Bundle. onCreate applies the untitled style, and then onCreateView inflates the
 * layout and adjusts it. setListener can be called at any time before a tap. Each click handler
 * uses a safe call, so a tap does nothing while no listener is set.
 */
package com.melretra.dialogs

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.melretra.R

class MenuDialogNotif : DialogFragment() {
    private var activity: Activity? = null
    /**
     * Kept only in a field, not in the arguments, so it is null again after the framework
     * recreates the fragment, and taps are ignored until setListener is called once more.
     */
    private var listener: OnItemClickListener? = null

    //Callbacks for the menu actions
    interface OnItemClickListener {
        fun onAddFavorite()
        fun onShare()
        fun onListenLater()
        fun unsubscribe()
        fun unread()
    }

    //Assign the listener implementing events interface that will receive the events
    fun setListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity()
        // The style has to be set here, before the dialog is built, or it is not applied.
        setStyle(STYLE_NORMAL, R.style.DialogStyleWithoutTitle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.bottom_sheet_menu_notif, container, false)
        val args = arguments
        // Each block below changes the inflated layout only when its key is present, so a Bundle
        // missing a key leaves that row with its layout defaults.
        if (args != null) {
            if (args.containsKey("name")) {
                val lblName = v.findViewById<TextView>(R.id.lblName)
                lblName.text = args.getString("name")
            }
        }
        if (args != null) {
            if (args.containsKey("isFavorite")) {
                // When true, the label switches to removal wording, but the row still calls
                // onAddFavorite either way.
                if (args.getBoolean("isFavorite")) {
                    val lblFavorite = v.findViewById<TextView>(R.id.lblFavorite)
                    lblFavorite.text = "Eliminar de mis favoritos"
                }
            }
        }
        if (args != null) {
            if (args.containsKey("isListenLater")) {
                if (args.getBoolean("isListenLater")) {
                    val lblListenLater = v.findViewById<TextView>(R.id.lblListenLater)
                    lblListenLater.text = "Eliminar de mi lista de escuchar después"
                }
            }
        }
        if (args != null) {
            if (args.containsKey("isRead")) {
                // The test is inverted: the mark-unread row is hidden when isRead is false, so
                // newInstance(name, false) hides it because isRead defaults to false.
                if (!args.getBoolean("isRead")) {
                    val lytUnread = v.findViewById<LinearLayout>(R.id.btnUnread)
                    lytUnread.visibility = View.GONE
                }
            }
        }
        if (args != null) {
            if (args.containsKey("isSubscribe")) {
                // As with isRead, a false isSubscribe hides the row, so the two-argument
                // newInstance hides both the unread and the unsubscribe rows.
                if (!args.getBoolean("isSubscribe")) {
                    val lytUnsubscribe = v.findViewById<LinearLayout>(R.id.btnUnsubscribe)
                    lytUnsubscribe.visibility = View.GONE
                }
            }
        }
        // Handlers are attached even to rows hidden above, but GONE views receive no touches, so
        // those callbacks cannot fire.
        val btnListenLater = v.findViewById<LinearLayout>(R.id.btnListenLater)
        btnListenLater.setOnClickListener { listener?.onListenLater() }
        val btnAddFavorite = v.findViewById<LinearLayout>(R.id.btnAddFavorite)
        btnAddFavorite.setOnClickListener { listener?.onAddFavorite() }
        val btnShare = v.findViewById<LinearLayout>(R.id.btnShare)
        btnShare.setOnClickListener { listener?.onShare() }
        val lytUnsubscribe = v.findViewById<LinearLayout>(R.id.btnUnsubscribe)
        lytUnsubscribe.setOnClickListener { listener?.unsubscribe() }
        val lytUnread = v.findViewById<LinearLayout>(R.id.btnUnread)
        lytUnread.setOnClickListener { listener?.unread() }
        return v
    }

    companion object {
        /**
         * Values go into arguments instead of constructor parameters so they survive fragment
         * recreation; the defaults give adding wording and hide the unread and unsubscribe rows.
         */
        fun newInstance(name: String, isFavorite: Boolean, isListenLater: Boolean = false, isRead: Boolean = false, isSubscribe: Boolean = false): MenuDialogNotif {
            val menuDialogNotif = MenuDialogNotif()
            val args = Bundle()
            args.putString("name", name)
            args.putBoolean("isFavorite", isFavorite)
            args.putBoolean("isListenLater", isListenLater)
            args.putBoolean("isRead", isRead)
            args.putBoolean("isSubscribe", isSubscribe)
            menuDialogNotif.arguments = args
            return menuDialogNotif
        }
    }
}
