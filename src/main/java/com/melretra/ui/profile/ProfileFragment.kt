/*
 * Shows the signed-in user's profile and settings, and removes local session data after a
 * successful logout. onCreate reads the stored User, and initViews then uses it to fill the text
 * fields and wire the click and switch listeners. The two switches write their state straight back
 * to preferences. Tapping the logout row hands the username to the presenter, which calls
 * logoutSuccess back on success. Every cast of activity to HomeActivity assumes this fragment is
 * hosted by that activity.
 */
package com.melretra.ui.profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.melretra.App
import com.melretra.R
import com.melretra.dialogs.LoadingDialog
import com.melretra.models.DownloadedPodcasts
import com.melretra.models.User
import com.melretra.ui.categories.CategoriesActivity
import com.melretra.ui.home.HomeActivity
import com.melretra.ui.profile.edit.EditProfileActivity
import com.melretra.ui.profile.statistics.StaticsActivity
import com.melretra.ui.socialauth.MainActivity
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_ACCESS_TOKEN
import com.melretra.utils.PREFS_MODE_OFFLINE
import com.melretra.utils.PREFS_ONLY_WIFI
import com.melretra.utils.PREFS_USER
import com.melretra.utils.deleteAllFiles
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import kotlinx.android.synthetic.main.fragment_profile.*
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class ProfileFragment: Fragment(), ProfileContract.View {

    /**
     * Set by ProfilePresenter's constructor through setPresenter; because it is lateinit, a logout
     * click before that throws.
     */
    internal lateinit var presenter: ProfileContract.Presenter
    private lateinit var loadingDialog: LoadingDialog
    lateinit var user: User


    companion object {
        fun newInstance() : ProfileFragment {
            return ProfileFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadingDialog = LoadingDialog(activity)
        // The !! throws if no User is saved under PREFS_USER; onCreate runs before onViewCreated,
        // so user is ready when initViews reads it.
        user = ModelPreferences(activity as HomeActivity).getObject(PREFS_USER, User::class.java)!!

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
    }

    override fun logoutSuccess() {

        // Any link in this chain may be null, and then playback counts as not playing and nothing
        // is paused.
        val isPlaying: Boolean = App.applicationContext().service?.mPlaybackManager?.mPlayback?.isPlaying ?: false
        if (isPlaying) {
            App.applicationContext().service?.mPlaybackManager?.mPlayback?.pause()
        }
        // Clean downloaded podcast to play offline
        App.applicationContext().podcastPlaying = null
        // Both session keys are removed, but the user object already loaded into this fragment
        // stays set for the rest of the method.
        ModelPreferences(activity as HomeActivity).removeObject(PREFS_USER)
        ModelPreferences(activity as HomeActivity).removeObject(PREFS_ACCESS_TOKEN)
        deleteAllFiles(activity as HomeActivity)
        val realm: Realm = Realm.getDefaultInstance()
        // All DownloadedPodcasts rows are queried outside the transaction and deleted inside it,
        // since Realm accepts deletes only within a write transaction.
        val deleteRealm: RealmQuery<DownloadedPodcasts> = realm.where(DownloadedPodcasts::class.java)
        val rowsDelete: RealmResults<DownloadedPodcasts> = deleteRealm.findAll()
        realm.executeTransaction { rowsDelete.deleteAllFromRealm() }
        val mainIntent =  Intent(activity, MainActivity::class.java)
        // Together these three flags start MainActivity in a fresh task and clear the existing
        // one, so Back cannot return to the profile screen.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(mainIntent)
        (activity as HomeActivity).finish()
    }

    override fun setPresenter(presenter: ProfileContract.Presenter) {
        this.presenter = presenter
    }

    override fun initViews() {
        tvWelcome.text = "${user.firstName} ${user.lastName}"
        tvEmail.text = user.electronicAddress
        tvPhone.text = user.phoneNumber
        tvGender.text = user.gender?.toLowerCase(Locale.getDefault())
        // birthday must be non-null here, and getAge throws IllegalArgumentException if the
        // resulting date lies after today.
        tvAge.text = getAge(Date(user.birthday!!)).toString()
        // Both switch states are set here, before their change listeners are attached below, so
        // loading them does not write the same values back to preferences.
        switchWifi.isChecked = ModelPreferences(activity as HomeActivity).getValueBoolean(PREFS_ONLY_WIFI)
        switchOffline.isChecked = ModelPreferences(activity as HomeActivity).getValueBoolean(PREFS_MODE_OFFLINE)
        lblVersion.text = String.format(getString(R.string.msg_version), "1.0.3")
        btnEditProfile.setOnClickListener {
            startActivity(Intent(activity, EditProfileActivity::class.java))
        }
        layLogout.setOnClickListener {
            // Only the username is sent; the presenter shows the loading dialog and later calls
            // logoutSuccess and displayToast.
            presenter.logout(user.username)
        }
        layPrefs.setOnClickListener {
            startActivity(Intent(activity, CategoriesActivity::class.java))
        }
        switchWifi.setOnCheckedChangeListener {_, ischecked ->
            ModelPreferences(activity as HomeActivity).saveBoolean(PREFS_ONLY_WIFI, ischecked)
        }
        switchOffline.setOnCheckedChangeListener {_, ischecked ->
            ModelPreferences(activity as HomeActivity).saveBoolean(PREFS_MODE_OFFLINE, ischecked)
        }
        layStatistics.setOnClickListener {
            startActivity(Intent(activity, StaticsActivity::class.java))
        }
    }

    override fun displayToast(message: String) {
        // The Snackbar is anchored to clProfle from fragment_profile, so it needs the fragment's
        // view to exist.
        Snackbar.make(clProfle, message, Snackbar.LENGTH_LONG).show()
    }

    /**
     * The presenter toggles this around the logout request, reusing the single dialog created in
     * onCreate.
     */
    override fun displayLoading(visibility: Boolean) {
        if (visibility)
            loadingDialog.show()
        else
            loadingDialog.dismiss()
    }

    /**
     * Subtracts the birth year from the current year, then takes off one more year if this year's
     * birthday month and day are still ahead. Example: a 30-year difference with the current month
     * before the birth month gives 29, and the same month with an earlier current day also gives
     * 29. MONTH is zero-based on both sides, so the comparison still holds.
     */
    fun getAge(time: Date): Int {
        var age = 0
        val today = GregorianCalendar()
        val year = today[Calendar.YEAR]
        val month = today[Calendar.MONTH]
        val day = today[Calendar.DAY_OF_MONTH]

        // The current year, month and day have to be read first, because this line overwrites the
        // same calendar with the birth date.
        today.time = time
        age = year - today[Calendar.YEAR]
        if (month < today[Calendar.MONTH]) {
            age--
        } else if (month == today[Calendar.MONTH] && day < today[Calendar.DAY_OF_MONTH]) {
            age--
        }
        // A date after today makes age negative and throws instead of returning.
        if (age < 0) {
            throw IllegalArgumentException("Age < 0")
        }
        return age
    }
}
