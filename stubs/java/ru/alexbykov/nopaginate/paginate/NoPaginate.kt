// Stand-in for ru.alexbykov.nopaginate.paginate.NoPaginate: asks for a page when built and whenever
// the last item of the list (LinearLayoutManager) is shown, until setNoMoreItems(true); not while
// showLoading(true), nor again before the list has grown since the last ask, nor after unbind().
package ru.alexbykov.nopaginate.paginate

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.alexbykov.nopaginate.callback.OnLoadMoreListener

class NoPaginate private constructor(private val recyclerView: RecyclerView, private val listener: OnLoadMoreListener) {

    private var loading = false
    private var noMoreItems = false
    private var askedAt = -1

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = check()
    }

    init {
        recyclerView.addOnScrollListener(scrollListener)
        check()
    }

    /** Stops asking: the list is no longer watched. */
    fun unbind() = recyclerView.removeOnScrollListener(scrollListener)

    fun showLoading(show: Boolean) {
        loading = show
    }

    fun setNoMoreItems(noMore: Boolean) {
        noMoreItems = noMore
    }

    private fun check() {
        val count = recyclerView.adapter?.itemCount ?: 0
        val last = (recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: -1
        if (loading || noMoreItems || count <= askedAt || (count > 0 && last < count - 1)) return
        askedAt = count
        listener.onLoadMore()
    }

    class Builder internal constructor(private val recyclerView: RecyclerView) {
        private var listener = OnLoadMoreListener {}

        fun setOnLoadMoreListener(listener: OnLoadMoreListener) = apply { this.listener = listener }

        fun build() = NoPaginate(recyclerView, listener)
    }

    companion object {
        fun with(recyclerView: RecyclerView) = Builder(recyclerView)
    }
}
