/*
 * Shows a three-column grid of shows loaded page by page through the presenter, and opens a show
 * or a favorites menu from the adapter's two callbacks. initViews builds the presenter and adapter
 * and asks for page 0. After that, the scroll listener asks for later pages while page is not
 * negative and no request is pending. The presenter calls back responseShows or displayLoading,
 * and both clear isLoading and drop the placeholder row that loadMoreItems added. Favorites change
 * in the local Realm store first and are then sent to the server through the presenter.
 */
package com.melretra.ui.shows

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.melretra.R
import com.melretra.adapters.ShowsFavoritesAdapter
import com.melretra.dialogs.LoadingDialog
import com.melretra.dialogs.MenuDialog
import com.melretra.models.FavoriteShow
import com.melretra.models.Show
import com.melretra.ui.show.ShowActivity
import com.melretra.utils.PAGE_SIZE
import com.melretra.utils.PaginationScrollListener
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_shows_list.*

class ShowsListActivity : AppCompatActivity(), ShowsListContract.View {

    internal lateinit var presenter: ShowsListContract.Presenter
    private var loadingDialog: LoadingDialog? = null
    // This is the backing list shared with the adapter. responseShows appends to this same
    // instance, so replacing it would leave the adapter showing a stale list.
    private var shows = ArrayList<Show>()
    // Holds the next page index to request. It is set to -1 once a short page arrives, and the
    // scroll listener reads that as the last page.
    var page = 0
    var adapter: ShowsFavoritesAdapter? = null
    // True while a page request started by the scroll listener is pending, which stops further
    // loadMoreItems calls.
    var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shows_list)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayUseLogoEnabled(true)
        supportActionBar?.setLogo(R.drawable.ic_logo3)
        loadingDialog = LoadingDialog(this)
        initViews()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun responseShows(shows: ArrayList<Show>) {
        isLoading = false
        Log.d("showsize", shows.size.toString())
        // Page 0 is requested without a placeholder row, so only later pages have one to remove.
        // For example, a full page 2 moves page to 3, while a shorter one sets it to -1.
        if (page > 0) {
            adapter?.removeNull()
        }
        // A short page means there is nothing more to load
        if (shows.size < PAGE_SIZE) {
            page = -1
        } else {
            page++
        }

        this.shows.addAll(shows)
        adapter?.notifyDataSetChanged()
    }

    override fun setPresenter(presenter: ShowsListContract.Presenter) {
        this.presenter = presenter
    }

    override fun initViews() {
        setPresenter(ShowsListPresenter(this))
        page = 0
        // Resetting here makes a repeated initViews call start again from page 0 with an empty
        // list.
        shows.clear()
        adapter = ShowsFavoritesAdapter(shows, this, {
            val intent = Intent(this, ShowActivity::class.java)
            intent.putExtra("show", it)
            startActivity(intent)
        }, { show ->
            val realm = Realm.getDefaultInstance()
            // Whether a FavoriteShow row exists for this show sets the menu's favorite state and
            // decides whether onAddFavorite removes or adds.
            val favorite =
                realm.where(FavoriteShow::class.java).equalTo("showId", show.uuid).findFirst()
            val menuDialog = MenuDialog.newInstance(show.title, true, favorite != null)
            menuDialog.setListener(object : MenuDialog.OnItemClickListener {
                override fun onListenLater() {
                    menuDialog.dismiss()
                }

                override fun onAddFavorite() {
                    // Toggles the favorite: an existing record is deleted and the removal sent to
                    // the server, otherwise a record is created and the addition sent. The local
                    // store changes whatever the server answers.
                    favorite?.also {
                        realm.executeTransaction {
                            favorite.deleteFromRealm()
                        }
                        presenter.removeFavorite(show.uuid, "SHOW")
                        displayToast(String.format(getString(R.string.remove_show_favorite), show.title))
                    } ?: run {
                        realm.executeTransaction {
                            val model = realm.createObject(FavoriteShow::class.java)
                            model.showId = show.uuid
                        }
                        presenter.addFavorite(show.uuid, "SHOW")
                        displayToast(String.format(getString(R.string.add_show_favorite), show.title))
                    }
                    menuDialog.dismiss()
                }

                override fun onShare() {

                }

            })
            menuDialog.show(supportFragmentManager, "account_dialog")
        })

        val manager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
        rvShows.layoutManager = manager
        rvShows.adapter = adapter
        // Asks for more only when page is not negative and no request is pending.
        rvShows.addOnScrollListener(object : PaginationScrollListener(manager) {
            override fun isLastPage(): Boolean {
                return page < 0
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            override fun loadMoreItems() {
                isLoading = true
                // The null item is a placeholder row, which responseShows or displayLoading
                // removes.
                adapter?.addNullData()
                presenter.getShows(page, PAGE_SIZE)
            }
        })
        presenter.getShows(page, PAGE_SIZE)
    }

    override fun displayLoading(visibility: Boolean) {
        // Told false when a page request fails: its placeholder row goes, and the next scroll asks
        // for the same page again.
        if (!visibility && isLoading) {
            isLoading = false
            adapter?.removeNull()
        }
    }

    override fun displayToast(message: String) {
        Snackbar.make(clShows, message, Snackbar.LENGTH_LONG).show()
    }
}
