/*
 * Takes an email, rejects a blank one, and asks the presenter to start recovery for it. When the
 * presenter reports success through continueRecover, the screen opens code validation with the
 * email and a flag marking the password-change path. Otherwise the presenter shows messages
 * through displayToast and toggles the loading dialog through displayLoading.
 */
package com.melretra.ui.login.recoverpass

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.melretra.R
import com.melretra.dialogs.LoadingDialog
import com.melretra.ui.signup.validation.CodeValidationActivity

class RecoverPasswordActivity : AppCompatActivity(), RecoverPasswordContract.View {
    internal lateinit var presenter: RecoverPasswordContract.Presenter
    private lateinit var loadingDialog: LoadingDialog
    /**
     * Holds the last trimmed email submitted. continueRecover forwards this value, so the click
     * handler must set it before the presenter calls back.
     */
    private var email = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recover_password)
        loadingDialog = LoadingDialog(this)

        presenter = RecoverPasswordPresenter(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = ""

        initViews()
    }

    override fun setPresenter(presenter: RecoverPasswordContract.Presenter) {
        this.presenter = presenter
    }

    override fun initViews() {
        findViewById<MaterialButton>(R.id.btnSend).setOnClickListener {
            // Trimmed before both the empty check and the request, so an entry of only whitespace
            // counts as empty.
            email = findViewById<TextInputEditText>(R.id.tietEmail).text.toString().trim()
            if (email.isEmpty()) {
                findViewById<TextInputEditText>(R.id.tietEmail).error = "Ingresa tu correo electrónico"
                findViewById<TextInputEditText>(R.id.tietEmail).requestFocus()
            } else {
                presenter.recoverPassword(email)
            }
        }
    }

    override fun displayToast(message: String) {
        Snackbar.make(findViewById<ConstraintLayout>(R.id.clRecoverPass), message, Snackbar.LENGTH_LONG).show()
    }

    override fun displayLoading(visibility: Boolean) {
        if (visibility) {
            loadingDialog.show()
        } else {
            loadingDialog.dismiss()
        }
    }

    override fun continueRecover() {
        // No flags are added, so this screen stays on the back stack beneath code validation.
        val intent = Intent(this, CodeValidationActivity::class.java)
        intent.putExtra("fromChangePass", true)
        intent.putExtra("email", email)
        startActivity(intent)
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
