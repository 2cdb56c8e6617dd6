// Stand-in for ru.alexbykov.nopaginate.callback.OnLoadMoreListener: asked for the next page.
package ru.alexbykov.nopaginate.callback

fun interface OnLoadMoreListener {
    fun onLoadMore()
}
