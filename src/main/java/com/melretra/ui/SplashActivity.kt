/*
 * Shows the splash layout for one second, then opens HomeActivity if both an access token and a
 * user are stored, or MainActivity otherwise, and finishes. An episodeUuid extra received here is
 * passed on only to HomeActivity.
 */
package com.melretra.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.melretra.R
import com.melretra.ui.home.HomeActivity
import com.melretra.ui.socialauth.MainActivity
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_ACCESS_TOKEN
import com.melretra.utils.PREFS_USER

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val extras = intent.extras
        // The empty string means no episode and keeps the extra off the home intent.
        var episodeUuid = ""
        if(extras != null && extras.containsKey("episodeUuid")){
            episodeUuid = extras.getString("episodeUuid")!!
        }
        Handler().postDelayed({
            if(ModelPreferences(this).hasPreference(PREFS_ACCESS_TOKEN) && ModelPreferences(this).hasPreference(PREFS_USER)){
                val homeIntent = Intent(this, HomeActivity::class.java)
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                if(episodeUuid != ""){
                    homeIntent.putExtra("episodeUuid", episodeUuid)
                }
                startActivity(homeIntent)
            }else{
                startActivity(Intent(this, MainActivity::class.java))
            }
            // Finishing after either start keeps the splash screen from being returned to with
            // back.
            finish()
        }, 1000)
    }
}
