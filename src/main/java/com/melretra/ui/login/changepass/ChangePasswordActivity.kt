/*
 * Collects a new password twice, checks that neither field is blank and that both match after
 * trimming, then passes the password to the presenter together with the email and code from the
 * launching intent. The presenter reports back through displayLoading, displayToast and
 * updateSuccess. The last of these returns to the login screen.
 */
package com.melretra.ui.login.changepass

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.melretra.R
import com.melretra.dialogs.LoadingDialog
import com.melretra.ui.login.LoginActivity

class ChangePasswordActivity : AppCompatActivity(), ChangePasswordContract.View {
    internal lateinit var presenter: ChangePasswordContract.Presenter
    private lateinit var loadingDialog: LoadingDialog
    /**
     * Both must be read from intent extras before initViews runs, because the send click copies
     * them into the request.
     */
    lateinit var email: String
    lateinit var code: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        loadingDialog = LoadingDialog(this)

        presenter = ChangePasswordPresenter(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = ""

        // Both extras are required. If the launching intent lacks either one, the non-null
        // assertion throws and the screen fails to open.
        email = intent.getStringExtra("email")!!
        code = intent.getStringExtra("code")!!

        initViews()
    }

    override fun setPresenter(presenter: ChangePasswordContract.Presenter) {
        this.presenter = presenter
    }

    override fun initViews() {
        findViewById<MaterialButton>(R.id.btnSend).setOnClickListener {
            // A new map is built on each click. It reaches the presenter only when every check
            // passes, and then holds the keys password, code and email.
            val params = HashMap<String,String>()
            if (findViewById<TextInputEditText>(R.id.tietPassword).text.toString().trim().isEmpty()) {
                findViewById<TextInputEditText>(R.id.tietPassword).error = "Ingresa una contraseña"
                findViewById<TextInputEditText>(R.id.tietPassword).requestFocus()
            } else {
                // The stored password is untrimmed, but the emptiness and match checks use trimmed
                // text. So " abc" and "abc" count as matching, while " abc" is what gets sent.
                params["password"] = findViewById<TextInputEditText>(R.id.tietPassword).text.toString()
                if (findViewById<TextInputEditText>(R.id.tietPasswordConfirm).text.toString().trim().isEmpty()) {
                    findViewById<TextInputEditText>(R.id.tietPasswordConfirm).error = "Confirma tu contraseña"
                    findViewById<TextInputEditText>(R.id.tietPasswordConfirm).requestFocus()
                } else if (findViewById<TextInputEditText>(R.id.tietPasswordConfirm).text.toString().trim() != findViewById<TextInputEditText>(R.id.tietPassword).text.toString().trim()) {
                    // A mismatch marks the first password field, not the confirmation field.
                    findViewById<TextInputEditText>(R.id.tietPassword).error = "Las contraseñas no coinciden"
                    findViewById<TextInputEditText>(R.id.tietPassword).requestFocus()
                } else {
                    params["code"] = code
                    params["email"] = email
                    presenter.updatePassword(params)
                }
            }
        }
    }

    override fun displayToast(message: String) {
        Snackbar.make(findViewById<ConstraintLayout>(R.id.clChangePass), message, Snackbar.LENGTH_LONG).show()
    }

    override fun displayLoading(visibility: Boolean) {
        if (visibility) {
            loadingDialog.show()
        } else {
            loadingDialog.dismiss()
        }
    }

    override fun updateSuccess() {
        val intent = Intent(this, LoginActivity::class.java)
        // With CLEAR_TOP, if a LoginActivity is already in the task, the activities above it are
        // removed, so back does not lead here again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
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
