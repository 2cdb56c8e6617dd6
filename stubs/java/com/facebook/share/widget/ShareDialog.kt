// Stand-in for com.facebook.share.widget.ShareDialog: hands the link (EXTRA_TEXT) and quote
// ([EXTRA_QUOTE]) to the Facebook app by an ACTION_SEND Intent.
package com.facebook.share.widget

import android.content.Intent
import androidx.fragment.app.Fragment
import com.facebook.share.model.ShareLinkContent

class ShareDialog(private val fragment: Fragment) {

    fun show(content: ShareLinkContent) {
        fragment.startActivity(Intent(Intent.ACTION_SEND).setPackage(FACEBOOK_APP)
            .putExtra(Intent.EXTRA_TEXT, content.contentUrl?.toString()).putExtra(EXTRA_QUOTE, content.quote))
    }

    companion object {
        const val FACEBOOK_APP = "com.facebook.katana"
        const val EXTRA_QUOTE = "quote"
    }
}
