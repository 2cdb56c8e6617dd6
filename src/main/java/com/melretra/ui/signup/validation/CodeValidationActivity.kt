/*
 * This screen checks a code the user types. It runs in one of two modes, chosen in onCreate from
 * the Intent. In sign-up mode, the presenter answers with validationSuccess, which asks for a
 * token; responseAccessToken then stores the token and opens Home in a fresh task. In recovery
 * mode, it answers with validationCodeSuccess, which opens ChangePasswordActivity. onCreate must
 * set the loading dialog, presenter, mode and e-mail before initViews, because the click listeners
 * read all four.
 */
package com.melretra.ui.signup.validation

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.melretra.R
import com.melretra.dialogs.LoadingDialog
import com.melretra.models.AccessToken
import com.melretra.models.User
import com.melretra.ui.home.HomeActivity
import com.melretra.ui.login.changepass.ChangePasswordActivity
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_ACCESS_TOKEN
import com.melretra.utils.PREFS_NEW_USER
import com.melretra.utils.PREFS_PASS
import com.melretra.utils.PREFS_USER
import kotlinx.android.synthetic.main.activity_code_validation.*

/**
 * Validates the e-mailed code. Opened after sign-up (user stored under PREFS_USER) or from password
 * recovery (extras "fromChangePass" and "email").
 */
class CodeValidationActivity : AppCompatActivity(), CodeValidationContract.View {

    // This is set in onCreate, and also through setPresenter when the contract calls it.
    internal lateinit var presenter: CodeValidationContract.Presenter

    private lateinit var loadingDialog: LoadingDialog

    // This is false unless the Intent carries "fromChangePass" set to true.
    private var fromChangePass = false

    // This is set once in onCreate, from the recovery extra or from the stored user, and is read
    // by both listeners and both success callbacks.
    private lateinit var email: String

    /* Metodos de implementacion */

    override fun setPresenter(presenter: CodeValidationContract.Presenter) {
        this.presenter = presenter
    }

    override fun initViews() {
        btnValidate.setOnClickListener {
            // A blank or whitespace-only code is rejected on the field itself, and no request is
            // sent.
            if (tietCode.text.toString().trim().isEmpty()) {
                tietCode.error = "Ingresa el código"
                tietCode.requestFocus()
                return@setOnClickListener
            }

            // The same trimmed code goes to the recovery or the sign-up check, depending on the
            // mode.
            if (fromChangePass) {
                presenter.validateCodeRecover(email, tietCode.text.toString().trim())
            } else {
                presenter.validateCode(email, tietCode.text.toString().trim())
            }
        }

        tvResend.setOnClickListener {
            // Resending uses the mode too. Recovery asks for recovery again, while sign-up asks
            // for a new code.
            if (fromChangePass) presenter.recoverPassword(email) else presenter.createCode(email)
        }
    }

    override fun displayToast(message: String) {
        Snackbar.make(clCodeValidation, message, Snackbar.LENGTH_LONG).show()
    }

    override fun displayLoading(visibility: Boolean) {
        // loadingDialog is created in onCreate before any presenter call can reach this.
        if (visibility) loadingDialog.show() else loadingDialog.dismiss()
    }

    override fun validationSuccess() {
        // Signs in with the stored user's username (email) and the password saved at sign-up.
        presenter.getAccessToken("password", email, ModelPreferences(this).getValueString(PREFS_PASS))
    }

    override fun validationCodeSuccess() {
        // The e-mail and the trimmed code are passed on as extras. This activity stays on the back
        // stack.
        val intent = Intent(this, ChangePasswordActivity::class.java)
        intent.putExtra("email", email)
        intent.putExtra("code", tietCode.text.toString().trim())
        startActivity(intent)
    }

    override fun responseAccessToken(accessToken: AccessToken) {
        // The user is already stored by sign-up, so only the token and the new-user flag are saved.
        ModelPreferences(this).putObject(PREFS_ACCESS_TOKEN, accessToken)
        ModelPreferences(this).saveBoolean(PREFS_NEW_USER, true)

        val intent = Intent(this, HomeActivity::class.java)
        // NEW_TASK together with CLEAR_TASK empties the current task, so Back from Home does not
        // return to the sign-up screens. finish() ends this screen as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    /* Inicio: Metodos de un activity */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_code_validation)

        loadingDialog = LoadingDialog(this)

        // The presenter is built here with this view, before initViews wires the buttons to it.
        presenter = CodeValidationPresenter(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle("")

        // This is false when the extra is absent, which selects the sign-up mode.
        fromChangePass = intent.getBooleanExtra("fromChangePass", false)
        // After sign-up the username is the e-mail the account was created with.
        email = if (fromChangePass) intent.getStringExtra("email")!!
                else ModelPreferences(this).getObject(PREFS_USER, User::class.java)!!.username

        // This must run after fromChangePass and email are set.
        initViews()
    }

    override fun onDestroy() {
        // The presenter is told first, so it can stop calling back into the view that is going
        // away.
        presenter.onDestroy()
        super.onDestroy()
    }

    /* Fin: Metodos de un activity */

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves exactly like Back.
        onBackPressed()
        return true
    }
}
