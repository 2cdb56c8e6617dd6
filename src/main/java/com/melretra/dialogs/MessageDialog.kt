/*
 * Builds and shows at once a cancelable alert with a title, a message and one positive button,
 * whose click passes the dialog and the button id to the listener.
 */
package com.melretra.dialogs

import android.app.AlertDialog
import android.content.Context

class MessageDialog(var context: Context) {
    fun create(title: String, message: String, listener: (Any, Any) -> Unit) {
        val builder = AlertDialog.Builder(context)
                .setCancelable(true)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Aceptar") { dialog, which -> listener(dialog, which) }
        val dialog = builder.create()
        dialog.show()
    }
}
