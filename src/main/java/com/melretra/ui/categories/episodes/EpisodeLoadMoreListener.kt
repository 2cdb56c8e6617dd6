package com.melretra.ui.categories.episodes

import com.melretra.utils.PAGE_SIZE
import ru.alexbykov.nopaginate.callback.OnLoadMoreListener

/**
 * Asks for the next recent page at the fragment's current page. responseEpisodes then moves page
 * forward, or sets it to -1 once a short batch arrives.
 */
internal class EpisodeLoadMoreListener(private val fragment: EpisodeCategoryFragment) : OnLoadMoreListener {
    override fun onLoadMore() {
        // A negative page means the last page has already been loaded
        if (fragment.page > -1) {
            fragment.presenter.getRecentEpisodes(
                fragment.categoryId, fragment.page, PAGE_SIZE, "CREATION_DATE", null
            )
        }
    }
}
