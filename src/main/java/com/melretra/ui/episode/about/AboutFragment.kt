/*
 * Shows a text handed in at creation in a single label. newInstance stores the text in the
 * arguments bundle under "about". onCreateView reads it into the field before inflating the
 * layout, so the field is already set when onViewCreated copies it into the label.
 */
package com.melretra.ui.episode.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.melretra.R

class AboutFragment : Fragment() {

    lateinit var about: String

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The !! throws if the fragment was created without an arguments bundle, as newInstance
        // always supplies one; a bundle missing the key yields an empty string.
        about = arguments!!.getString("about", "")
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val label = requireView().findViewById<TextView>(R.id.lblAbout)
        label.text = about;
    }

    companion object {

        fun newInstance(about: String): AboutFragment {
            val f = AboutFragment()

            val args = Bundle()
            args.putString("about", about)
            f.arguments = args

            return f
        }
    }
}
