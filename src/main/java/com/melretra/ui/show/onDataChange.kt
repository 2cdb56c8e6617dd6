/*
 * Callback for reporting a changed comment count, passed as sum.
 */
package com.melretra.ui.show

interface onDataChange {

    fun onChangeComments(sum:Int)
}
