/*
 * Splits the categories screen: the view receives category lists and save confirmations, and the
 * presenter fetches categories and saves a request map.
 */
package com.melretra.ui.categories

import com.melretra.BasePresenter
import com.melretra.BaseView
import com.melretra.models.Category

class CategoriesContract {

    interface View : BaseView<Presenter> {
        fun responseCategories(categories: ArrayList<Category>)
        fun responseUserCategories(categories: ArrayList<Category>)
        fun successSave()
    }

    interface Presenter : BasePresenter {
        fun getCategories()
        fun getUserCategories()
        fun saveUserCategories(request: Map<String, Any>)
    }
}
