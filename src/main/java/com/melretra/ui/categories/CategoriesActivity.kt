/*
 * Lets the user choose categories and save them. Loading runs in two steps: initViews asks the
 * presenter for all categories, responseCategories shows them and only then asks for the user's
 * own, and responseUserCategories marks those in the same list and refreshes the adapter. Saving
 * sends the selected uuids, and successSave clears the new-user flag, shows a toast and closes the
 * screen. displayLoading toggles one LoadingDialog and displayToast shows a Snackbar.
 */
package com.melretra.ui.categories

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.melretra.R
import com.melretra.adapters.CategoriesAdapter
import com.melretra.dialogs.LoadingDialog
import com.melretra.models.Category
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_NEW_USER
import com.melretra.utils.SimpleDividerItemDecoration
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_categories.*

class CategoriesActivity : AppCompatActivity(), CategoriesContract.View{

    var adapter: CategoriesAdapter? = null
    private lateinit var loadingDialog: LoadingDialog
    internal lateinit var presenter: CategoriesContract.Presenter
    var categories = ArrayList<Category>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories)
        loadingDialog = LoadingDialog(this)
        presenter = CategoriesPresenter(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = ""
        initViews()
    }

    // The user's categories are requested only after the full list is in place, because marking
    // them requires searching this list.
    override fun responseCategories(categories: ArrayList<Category>) {
        this.categories = categories
        adapter = CategoriesAdapter(this.categories, this, listener = {

        })

        rvCategories.addItemDecoration(SimpleDividerItemDecoration(this))
        rvCategories.layoutManager = LinearLayoutManager(this)
        rvCategories.adapter = adapter

        presenter.getUserCategories()
    }

    override fun responseUserCategories(categories: ArrayList<Category>){
        Log.d("categoires user: ", categories.toString())
        // Matches by uuid against the full list; a user category not found there is skipped, and
        // selected is set on the same objects the adapter displays.
        categories.forEach {category ->
            val scat = this.categories.firstOrNull{
                it.uuid == category.uuid
            }
            if (scat != null){
                scat.selected = true
            }
        }
        adapter?.notifyDataSetChanged()
    }

    override fun setPresenter(presenter: CategoriesContract.Presenter) {
        this.presenter = presenter
    }

    override fun successSave(){
        ModelPreferences(this).saveBoolean(PREFS_NEW_USER, false)
        // A Toast, as the activity finishes at once and a Snackbar would go with it.
        Toast.makeText(this, "Se guardaron correctamente tus preferencias", Toast.LENGTH_LONG).show()
        finish()
    }

    override fun initViews() {
        btnSave.setOnClickListener{

            val cats = categories.filter{
                it.selected
            }.map{category ->
                object {
                    val uuid = category.uuid
                }
            }
            val map = HashMap<String, Any>()
            // With nothing selected, saveUserCategories is still called, with an empty list.
            map["userCategories"] = cats
            presenter.saveUserCategories(map)
        }
        presenter.getCategories()
    }

    override fun displayToast(message: String) {
        Snackbar.make(clCateogries, message, Snackbar.LENGTH_LONG).show()
    }

    override fun displayLoading(visibility: Boolean) {
        if (visibility){
            loadingDialog.show()
        }else{
            loadingDialog.dismiss()
        }
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Leaving through the up button clears the new-user flag just as a successful save does.
        ModelPreferences(this).saveBoolean(PREFS_NEW_USER, false)
        onBackPressed()
        return true
    }
}
