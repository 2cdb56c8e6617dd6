/*
 * View contract tied to presenter type T, covering setup, toasts and loading display.
 */
package com.melretra

interface BaseView<T> {
    fun setPresenter(presenter: T)
    fun initViews()
    fun displayToast(message: String)
    fun displayLoading(visibility: Boolean)
}
