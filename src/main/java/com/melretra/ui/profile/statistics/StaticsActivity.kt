/*
 * Shows the user's accumulated minutes as a bare number, with a logo in the action bar. onCreate
 * prepares a loading dialog and a StaticsPresenter tied to this activity, then starts the fetch.
 * The presenter drives displayLoading around the request and calls responseMinutesAcculated with
 * the result. displayToast shows messages as a long Snackbar anchored on the clStatics layout.
 */
package com.melretra.ui.profile.statistics

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.snackbar.Snackbar
import com.melretra.R
import com.melretra.dialogs.LoadingDialog

/**
 * Vista de estadísticas (Interfaz: [StaticsContract.View]).
 */
class StaticsActivity : AppCompatActivity(), StaticsContract.View {

    private lateinit var loadingDialog: LoadingDialog

    internal lateinit var presenter: StaticsContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statics)

        // This is created before initViews. The fetch calls displayLoading(true) immediately, and
        // an unset lateinit dialog would throw.
        loadingDialog = LoadingDialog(this)
        presenter = StaticsPresenter(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = ""
        // Logo display is switched on so that the ic_logo3 drawable set next appears in the bar.
        supportActionBar?.setDisplayUseLogoEnabled(true)
        supportActionBar?.setLogo(R.drawable.ic_logo3)
        initViews()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun responseMinutesAcculated(minutes: Int) {
        // A total of 45 sets the label to just "45", with no unit attached.
        findViewById<TextView>(R.id.lblMinutes).text = "$minutes"
    }


    override fun onDestroy() {
        // Cancels the minutes request, so a late reply does not reach this closed screen.
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun setPresenter(presenter: StaticsContract.Presenter) {
        this.presenter = presenter
    }

    override fun initViews() {
        presenter.accumulationsByUser()
    }

    override fun displayToast(message: String) {
        Snackbar.make(findViewById<ConstraintLayout>(R.id.clStatics), message, Snackbar.LENGTH_LONG).show()
    }

    override fun displayLoading(visibility: Boolean) {
        if (visibility)
            loadingDialog.show()
        else
            loadingDialog.dismiss()
    }
}
