/*
 * Drives the password login screen: the login button checks that both fields are non-empty after
 * trimming, then asks the presenter for an access token. When the token arrives it is stored in
 * preferences and the trimmed username is sent back for the user profile. The profile is also
 * stored, then HomeActivity opens in a new task and this screen finishes. The presenter is created
 * in onCreate and drops its view in onDestroy.
 */
package com.melretra.ui.login

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.melretra.R
import com.melretra.dialogs.LoadingDialog
import com.melretra.models.AccessToken
import com.melretra.models.User
import com.melretra.ui.home.HomeActivity
import com.melretra.ui.login.recoverpass.RecoverPasswordActivity
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_ACCESS_TOKEN
import com.melretra.utils.PREFS_USER
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity(), LoginContract.View {

    // Assigned in onCreate before initViews runs, so the click handlers can use it; setPresenter
    // can replace it.
    internal lateinit var presenter: LoginContract.Presenter

    private lateinit var loadingDialog: LoadingDialog

    /* Metodos de implementacion */

    override fun responseAccessToken(accessToken: AccessToken) {
        ModelPreferences(context = this).putObject(PREFS_ACCESS_TOKEN, accessToken)

        presenter.getUserInfo(tietUsername.text.toString().trim())
    }

    override fun setPresenter(presenter: LoginContract.Presenter) {
        this.presenter = presenter
    }

    override fun initViews() {
        tvRecover.setOnClickListener {
            startActivity(Intent(this, RecoverPasswordActivity::class.java))
        }

        btnLogin.setOnClickListener {

            // Trimming makes a field of only spaces count as empty; the first empty field gets the
            // error and focus, and no request is sent.
            if (tietUsername.text.toString().trim().isEmpty()) {
                tietUsername.error = "Ingresa tu nombre de usuario"
                tietUsername.requestFocus()
                return@setOnClickListener
            }

            if (tietPassword.text.toString().trim().isEmpty()) {
                tietPassword.error = "Ingresa tu contraseña"
                tietPassword.requestFocus()
                return@setOnClickListener
            }

            presenter.getAccessToken(
                "password",
                tietUsername.text.toString().trim(),
                tietPassword.text.toString().trim()
            )

        }
    }

    override fun displayToast(message: String) {
        Snackbar.make(clLogin, message, Snackbar.LENGTH_LONG).show()
    }

    override fun displayLoading(visibility: Boolean) {
        // The presenter hides the dialog after the token arrives, then shows it again for the
        // profile request, so this one dialog covers both calls.
        if (visibility) loadingDialog.show() else loadingDialog.dismiss()
    }

    override fun responseUserInfo(user: User) {
        tietUsername.setText("")
        tietPassword.setText("")

        ModelPreferences(context = this).putObject(PREFS_USER, user)

        val intent = Intent(this, HomeActivity::class.java)
        // Together these flags clear the existing task, so going back from home does not return to
        // login.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish() //Mata al activity
    }

    /* Inicio: Metodos de un activity */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        loadingDialog = LoadingDialog(this)

        presenter = LoginPresenter(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle("")

        initViews()
    }

    /**
     * Que pasa cuando se va a destruir
     */
    override fun onDestroy() {
        // The presenter nulls its view reference, so responses arriving after destruction no
        // longer reach this activity.
        presenter.onDestroy()
        super.onDestroy()
    }

    /* Fin: Metodos de un activity */

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
