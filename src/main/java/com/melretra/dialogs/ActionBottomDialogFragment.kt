/*
 * Shows a bottom sheet for sharing one podcast episode, which it reads from its arguments in
 * onCreateView. onViewCreated gives each share row its own click handler. The Facebook row checks
 * for the app and opens the Facebook SDK ShareDialog with a link and a quote. Most of the other
 * rows pass a package name to sharingToSocialMedia. The copy-link row puts the same message on the
 * clipboard. Every handler reads episode, so the fragment must be built through newInstance or
 * given an "episode" argument some other way.
 */
package com.melretra.dialogs

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.melretra.R
import com.melretra.models.Podcast

class ActionBottomDialogFragment : BottomSheetDialogFragment() {

    /**
     * Assigned only in onCreateView, and only when the arguments hold "episode". Reading it before
     * that throws, as Kotlin does for any unset lateinit.
     */
    lateinit var episode: Podcast

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                     savedInstanceState: Bundle?): View? {

        // Arguments are read here, so the episode comes back whenever the fragment is recreated
        // from its saved arguments.
        arguments?.let {
            if (it.containsKey("episode")) {
                episode = (it.getSerializable("episode") as Podcast)
            }
        }

        return inflater.inflate(R.layout.bottom_sheet_share, container, false)
    }

    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val shareFacebook: LinearLayout = view.findViewById(R.id.shareFacebook)
        shareFacebook.setOnClickListener{
            // When the app is installed, the link goes through the SDK dialog instead of an
            // ACTION_SEND intent. Otherwise the app's store page opens, the same fallback
            // sharingToSocialMedia uses.
            if(checkAppInstall("com.facebook.katana", view.context)) {

                val content = ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(episode.contentLink))
                    .setQuote("Conéctate ya con " + episode.title + " de " + episode.show.title + " en PIA Podcast")
                    .build()

                ShareDialog(this).show(content)
            } else {
                val appPackageName = "com.facebook.katana"
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    this.data = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)
                }
                startActivity(intent)
            }
        }

        val shareMessenger: LinearLayout = view.findViewById(R.id.shareMessenger)
        shareMessenger.setOnClickListener{
            sharingToSocialMedia("com.facebook.orca", view.context)
        }

        val shareTwitter: LinearLayout = view.findViewById(R.id.shareTwitter)
        shareTwitter.setOnClickListener{
            sharingToSocialMedia("com.twitter.android", view.context, true)
        }

        val shareInstagram: LinearLayout = view.findViewById(R.id.shareInstagram)
        shareInstagram.setOnClickListener{
            sharingToSocialMedia("com.instagram.android", view.context, true)
        }

        val shareWhatsapp: LinearLayout = view.findViewById(R.id.shareWhatsapp)
        shareWhatsapp.setOnClickListener{
            sharingToSocialMedia("com.whatsapp", view.context)
        }

        val shareLinkedin: LinearLayout = view.findViewById(R.id.shareLinkedin)
        shareLinkedin.setOnClickListener{
            sharingToSocialMedia("com.linkedin.android", view.context)
        }

        val shareEmail: LinearLayout = view.findViewById(R.id.shareEmail)
        shareEmail.setOnClickListener{
            sharingToSocialMedia("com.google.android.gm", view.context)
        }

        val shareLink: LinearLayout = view.findViewById(R.id.shareLink)
        shareLink.setOnClickListener{
            // The copied text matches the non-Twitter ACTION_SEND message, so the clipboard gets
            // the full sentence and not only the URL.
            val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("label", "Conéctate ya con " + episode.title + " de " + episode.show.title + " en PIA Podcast: " + episode.contentLink)
            clipboard.setPrimaryClip(clip)

            // The toast confirms the copy, since writing to the clipboard shows nothing on screen.
            Toast.makeText(view.context, "Link copiado", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds one plain-text ACTION_SEND intent, then sends it to the given package if that package
     * is installed, or else opens its store page. For example, title "A", show "B" and link "L"
     * with isTwitter false give "Conéctate ya con A de B en PIA Podcast: L". The isTwitter flag
     * only changes the wording before the link.
     */
    fun sharingToSocialMedia(application: String, context: Context, isTwitter: Boolean = false) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(
                Intent.EXTRA_TEXT,
                "Conéctate ya con " + episode.title + " de " + episode.show.title + " en " + if(isTwitter) {
                    "@MelreTra: "
                } else {
                    "PIA Podcast: "
                } + episode.contentLink)
            type = "text/plain"
        }

        if(checkAppInstall(application, context)) {
            try {
                // Setting the package skips the system chooser, so the text goes straight to the
                // app whose row was tapped.
                sendIntent.setPackage(application)
                this.startActivity(sendIntent)
            } catch (e: Exception) {
                // A failed launch is only logged, so tapping the row then does nothing the user
                // can see.
                Log.d("Error: " , e.toString())
            }

        } else {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://play.google.com/store/apps/details?id=" + application)
            }
            this.startActivity(intent)
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package it cannot find, and that exception
     * is the only "not installed" signal used here.
     */
    private fun checkAppInstall(packageName: String, context: Context): Boolean {
        val pm = context.packageManager
        return try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    companion object {
        /**
         * Stores the episode as a Serializable in the arguments bundle, so Podcast must be
         * Serializable. The framework keeps this bundle across fragment recreation.
         */
        fun newInstance(episode: Podcast): ActionBottomDialogFragment {
            val bottomFragment: ActionBottomDialogFragment = ActionBottomDialogFragment()
            val args = Bundle()

            args.putSerializable("episode", episode)
            bottomFragment.arguments = args
            return bottomFragment
        }
    }
}
