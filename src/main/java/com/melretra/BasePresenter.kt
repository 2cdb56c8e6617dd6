/*
 * Declares the two lifecycle calls, start and onDestroy, that each presenter implements.
 */
package com.melretra

interface BasePresenter {
    fun start()
    fun onDestroy()
}
