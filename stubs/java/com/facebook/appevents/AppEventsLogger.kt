// Stand-in for com.facebook.appevents.AppEventsLogger: no analytics here; activating does nothing.
package com.facebook.appevents

import android.app.Application

object AppEventsLogger {
    fun activateApp(application: Application) {}
}
