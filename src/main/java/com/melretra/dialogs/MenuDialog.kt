/*
 * Shows a small options menu for one show or episode and passes each row tap to an
 * OnItemClickListener set by the caller. newInstance packs a title and three flags into the
 * arguments. onCreateView reads them to set the title, hide rows or switch labels to their removal
 * wording. The listener is held only in a field and is not put into the arguments.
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

class MenuDialog : DialogFragment() {

    private var activity: Activity? = null
    /**
     * This field is not restored when the dialog is recreated. Until setListener is called again,
     * the null-safe calls below ignore taps.
     */
    private var listener: OnItemClickListener? = null

    fun setListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    interface OnItemClickListener {
        fun onListenLater()

        fun onAddFavorite()

        fun onShare()
    }

    override fun  onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity()
        setStyle(STYLE_NORMAL, R.style.DialogStyleWithoutTitle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bottom_sheet_menu, container, false)

        // newInstance always writes all four keys, so these containsKey checks only skip work for
        // dialogs built some other way.
        arguments?.let {
            if (it.containsKey("name")) {
                view.findViewById<TextView>(R.id.lblTitleShow).text = it.getString("name")
            }
        }

        // With onlyFavs true, only the favorite row stays visible. false leaves the layout as
        // inflated.
        arguments?.let {
            if (it.containsKey("onlyFavs")) {
                if(it.getBoolean("onlyFavs")) {
                    view.findViewById<LinearLayout>(R.id.btnListenLater).visibility = View.GONE
                    view.findViewById<LinearLayout>(R.id.btnShare).visibility = View.GONE
                }

            }
        }

        // A true flag turns the row into a removal action by changing only its label. The same
        // onAddFavorite callback fires either way, so the listener must decide whether to add or
        // remove.
        arguments?.let {
            if (it.containsKey("isFavorite")) {
                if(it.getBoolean("isFavorite")) {
                    view.findViewById<TextView>(R.id.lblFavorite).text = "Eliminar de mis favoritos"
                }

            }
        }

        arguments?.let {
            if (it.containsKey("isListenLater")) {
                if(it.getBoolean("isListenLater")) {
                    view.findViewById<TextView>(R.id.lblListenLater).text = "Eliminar de mi lista de escuchar después"
                }

            }
        }

        // Each row forwards to one callback without arguments, so the listener must already know
        // which item the menu is about.
        view.findViewById<LinearLayout>(R.id.btnListenLater).setOnClickListener{
            listener?.onListenLater()
        }

        view.findViewById<LinearLayout>(R.id.btnAddFavorite).setOnClickListener{
            listener?.onAddFavorite()
        }

        view.findViewById<LinearLayout>(R.id.btnShare).setOnClickListener{
            listener?.onShare()
        }

        return view
    }

    companion object {
        /**
         * isListenLater defaults to false, which keeps the layout's own listen-later label.
         */
        fun newInstance(name: String, onlyFavs: Boolean, isFavorite: Boolean, isListenLater: Boolean = false): MenuDialog {
            val menuDialog = MenuDialog()
            val args = Bundle()

            args.putString("name", name)
            args.putBoolean("onlyFavs", onlyFavs)
            args.putBoolean("isFavorite", isFavorite)
            args.putBoolean("isListenLater", isListenLater)

            menuDialog.arguments = args

            return menuDialog
        }
    }
}
