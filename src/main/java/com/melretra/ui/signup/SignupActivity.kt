/*
 * Collects sign-up details from a form, checks them in a fixed order, and passes the collected map
 * to a presenter through the SignupContract view/presenter pair. Intent extras decide the flow. A
 * token, an auth provider and an optional prefilled request map choose which fields show, which
 * are locked, and what happens after the presenter returns the created user. With a token, success
 * requests an access token and then opens the home screen on a cleared task. Without one, the
 * MELRETRA provider stores the password and opens code validation. The request map is shared
 * state: prefilled entries are kept, and form values overwrite them on each tap.
 */
package com.melretra.ui.signup

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.melretra.R
import com.melretra.dialogs.LoadingDialog
import com.melretra.models.AccessToken
import com.melretra.models.User
import com.melretra.ui.home.HomeActivity
import com.melretra.ui.signup.validation.CodeValidationActivity
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_ACCESS_TOKEN
import com.melretra.utils.PREFS_NEW_USER
import com.melretra.utils.PREFS_PASS
import com.melretra.utils.PREFS_USER
import com.melretra.utils.isEmailValid
import kotlinx.android.synthetic.main.activity_signup.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SignupActivity : AppCompatActivity(), SignupContract.View {
    private lateinit var loadingDialog: LoadingDialog
    internal lateinit var presenter: SignupContract.Presenter
    /**
     * This format produces the "birthday" value that is sent, so 5 March 2000 becomes
     * "05-03-2000".
     */
    private val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
    /**
     * Holds the last picked date. It starts at the current time and also sets where the picker
     * opens.
     */
    private lateinit var selectDate: Calendar
    /**
     * An empty string means no token was passed. setResponse uses this to choose the next step.
     */
    private  var token : String = ""
    /**
     * Values stored on each submit attempt stay here, so a later failed check leaves earlier keys
     * in place.
     */
    private var request = HashMap<String, Any>()
    private lateinit var authProvider : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        loadingDialog = LoadingDialog(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = ""
        selectDate = Calendar.getInstance()
        // With no extras at all the !! throws; with extras but no "token" key, the empty default
        // is used.
        token = intent.extras?.getString("token", "")!!
        // An "authProvider" extra is required; without it the !! throws while the activity is
        // created.
        authProvider = intent.getStringExtra("authProvider")!!
        // The presenter is set before initViews, because the submit handler calls it.
        setPresenter(SignupPresenter(this))
        if(intent.hasExtra("request")){
            // The cast expects a HashMap with String keys. Its entries prefill and lock fields in
            // initViews.
            request = intent.getSerializableExtra("request") as HashMap<String, Any>
        }
        initViews()
    }

    override fun initViews() {
        // For any provider other than MELRETRA the password fields are hidden, and the submit
        // handler skips their checks.
        if(authProvider != "MELRETRA"){
            tilPassword.visibility = View.GONE
            tilPasswordConfirm.visibility = View.GONE
        }
        // Prefilled fields are disabled but still read back into request when the form is
        // submitted.
        if(request.keys.contains("firstName")){
            tietName.setText(request["firstName"] as String)
            tietName.isEnabled = false
        }
        if(request.keys.contains("lastName")){
            tietLastName.setText(request["lastName"] as String)
            tietLastName.isEnabled = false
        }
        if(request.keys.contains("electronicAddress")){
            tietEmail.setText(request["electronicAddress"] as String)
            tietEmail.isEnabled = false
        }

        lblTerms.setOnClickListener {
            val intent = Intent(this, TermsActivity::class.java)
            startActivity(intent)
        }

        // TYPE_NULL keeps the keyboard closed, so the birthday can only come from the picker.
        tietBirthday.inputType = InputType.TYPE_NULL
        tietBirthday.setOnClickListener {
            // The picker opens 18 years before selectDate. The first time that is today minus 18
            // years; after a 2000 pick, it reopens in 1982.
            DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                selectDate.set(year, month, dayOfMonth)
                tietBirthday.setText(dateFormat.format(selectDate.time))
                // Clears the error that an empty submit may have set.
                tietBirthday.error = null
            },
                selectDate.get(Calendar.YEAR) - 18,
                selectDate.get(Calendar.MONTH),
                selectDate.get(Calendar.DAY_OF_MONTH)
            ).show()

        }

        btnSignup.setOnClickListener {
            // Checks run top to bottom and stop at the first failure. Each value is checked
            // trimmed but stored untrimmed before the next check.
            if(tietName.text.toString().trim().isEmpty()){
                tietName.error = "Ingresa tu nombre"
                tietName.requestFocus()
                return@setOnClickListener
            }
            request["firstName"] = tietName.text.toString()
            if(tietLastName.text.toString().trim().isEmpty()){
                tietLastName.error = "Ingresa tu apellido"
                tietLastName.requestFocus()
                return@setOnClickListener
            }
            request["lastName"] = tietLastName.text.toString()
            if(tietBirthday.text.toString().trim().isEmpty()){
                tietBirthday.error = "Selecciona tu fecha de nacimiento"
                tietBirthday.requestFocus()
                return@setOnClickListener
            }
            request["birthday"] = tietBirthday.text.toString()
            // Gender has no text field to carry an error, so a Snackbar reports it instead.
            if(rbMale.isChecked || rbFemale.isChecked){
                request["gender"] = if(rbMale.isChecked) "MASCULINO" else "FEMENINO"
            }
            else{
                Snackbar.make(clSignup, "Selecciona tu género", Snackbar.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if(tietUsername.text.toString().trim().isEmpty()){
                tietUsername.error = "Ingresa tu nombre de usuario"
                tietUsername.requestFocus()
                return@setOnClickListener
            }
            request["nickname"] = tietUsername.text.toString()
            if(tietPhone.text.toString().trim().isEmpty()){
                tietPhone.error = "Ingresa tu número de teléfono"
                tietPhone.requestFocus()
                return@setOnClickListener
            }
            request["phoneNumber"] = tietPhone.text.toString()
            val email = tietEmail.text.toString().trim()
            if(email.isEmpty()){
                tietEmail.error = "Ingresa tu correo electrónico"
                tietEmail.requestFocus()
                return@setOnClickListener
            }
            if(!email.isEmailValid()){
                tietEmail.error = "Ingresa un correo electrónico válido"
                tietEmail.requestFocus()
                return@setOnClickListener
            }
            request["electronicAddress"] = tietEmail.text.toString()

            // Other providers have no password fields, so a fixed value is sent
            if(authProvider != "MELRETRA") {
                request["password"] = "secret"
            } else {
                if(tietPassword.text.toString().trim().isEmpty()) {
                    tietPassword.error = "Ingresa una contraseña"
                    tietPassword.requestFocus()
                    return@setOnClickListener
                }
                request["password"] = tietPassword.text.toString()
                if(tietPasswordConfirm.text.toString().trim().isEmpty()){
                    tietPasswordConfirm.error = "Confirma tu contraseña"
                    tietPasswordConfirm.requestFocus()
                    return@setOnClickListener
                }
                // Compares the trimmed values and shows the mismatch on the first password field.
                if(tietPasswordConfirm.text.toString().trim() != tietPassword.text.toString().trim()){
                    tietPassword.error = "Las contraseñas no coinciden"
                    tietPassword.requestFocus()
                    return@setOnClickListener
                }
                // Only MELRETRA sign-ups set "username" here, using the email text.
                request["username"] =  tietEmail.text.toString()
            }
            // Terms are checked last, so any field error appears before this message.
            if(!chbTerms.isChecked){
                Snackbar.make(clSignup, "Necesitas aceptar los terminos y condiciones", Snackbar.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // The presenter's results come back through the view methods below.
            request["authProvider"] = authProvider
            presenter.createUser(request)
        }
    }

    /**
     * The user is stored first. With a token, the provider is lowercased for the token request, so
     * "MELRETRA" is sent as "melretra". With no token and a provider other than MELRETRA, only the
     * Snackbar follows.
     */
    override fun setResponse(user: User) {
        Snackbar.make(clSignup, "Usuario creado correctamente", Snackbar.LENGTH_SHORT).show()
        ModelPreferences(this).putObject(PREFS_USER, user)
        if(token != ""){
            presenter.getAccessToken(request["authProvider"].toString().toLowerCase(), token)
        } else {
            if(authProvider == "MELRETRA") {
                // The saved password is trimmed, while the value in request was stored as typed.
                ModelPreferences(this).saveString(PREFS_PASS, tietPassword.text.toString().trim())
                startActivity(Intent(this, CodeValidationActivity::class.java))
            }
        }
    }

    override fun setPresenter(presenter: SignupContract.Presenter) {
        this.presenter = presenter
    }

    override fun displayToast(message: String) {
        Snackbar.make(clSignup, message, Snackbar.LENGTH_SHORT).show()
    }

    override fun displayLoading(visibility: Boolean) {
        if(visibility) {
            loadingDialog.show()
        }
        else {
            loadingDialog.dismiss()
        }
    }

    /**
     * Marks the user as new and clears the task, so pressing back from home cannot return to
     * sign-up.
     */
    override fun responseAccessToken(accessToken: AccessToken) {
        ModelPreferences(this).putObject(PREFS_ACCESS_TOKEN, accessToken)
        ModelPreferences(this).saveBoolean(PREFS_NEW_USER, true)
        val intent = Intent(this, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        // The presenter is told before the activity's own teardown runs.
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow behaves like the back button.
        this.onBackPressed()
        return true
    }
}
