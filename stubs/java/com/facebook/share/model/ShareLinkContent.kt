// Stand-in for com.facebook.share.model.ShareLinkContent: a link and a quote to post.
package com.facebook.share.model

import android.net.Uri

/**
 * Keeps only a link and quote, unlike the real class.
 */
class ShareLinkContent private constructor(val contentUrl: Uri?, val quote: String?) {

    class Builder {
        private var contentUrl: Uri? = null
        private var quote: String? = null

        fun setContentUrl(contentUrl: Uri?) = apply { this.contentUrl = contentUrl }

        fun setQuote(quote: String?) = apply { this.quote = quote }

        fun build() = ShareLinkContent(contentUrl, quote)
    }
}
