/*
 * Lets the signed-in user edit first name, last name and nickname. onCreate loads the user saved
 * in ModelPreferences and fills the fields. Pressing save validates them and hands a map to the
 * presenter, which calls the update service. On success the presenter fetches the user again, and
 * this activity writes it back to preferences so the stored user reflects the edit. Presenter
 * callbacks reach this view only until onDestroy.
 */
package com.melretra.ui.profile.edit

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.melretra.R
import com.melretra.dialogs.LoadingDialog
import com.melretra.models.User
import com.melretra.utils.ModelPreferences
import com.melretra.utils.PREFS_USER
import kotlinx.android.synthetic.main.activity_profile_edit.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class EditProfileActivity : AppCompatActivity(), EditProfileContract.View {

    internal lateinit var presenter: EditProfileContract.Presenter
    private lateinit var selectDate: Calendar
    private lateinit var loadingDialog: LoadingDialog

    lateinit var user: User

    private val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_edit)
        selectDate = Calendar.getInstance()
        loadingDialog = LoadingDialog(this)
        presenter = EditProfilePresenter(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = "Editar perfil"

        // Needs a user already stored under PREFS_USER; if getObject returns null, the !! throws
        // and the screen fails to open. initViews reads this field, so it must be set first.
        user = ModelPreferences(this).getObject(PREFS_USER, User::class.java)!!


        initViews()
    }

    /*Funciones heredadas*/
    override fun setPresenter(presenter: EditProfileContract.Presenter) {
        this.presenter = presenter
    }

    override fun initViews() {
        tietName.setText(user.firstName)
        tietLastName.setText(user.lastName)
        tietUsername.setText(user.nickname)

        btnSave.setOnClickListener {

            val params = HashMap<String, Any>()

            // Checks run in order and stop at the first blank field: a name of only spaces marks
            // tietName and sends nothing. The value put in params is the untrimmed text.
            if (tietName.text.toString().trim().isEmpty()) {
                tietName.error = "Ingresa tu nombre"
                tietName.requestFocus()
                return@setOnClickListener
            }
            params["firstName"] = tietName.text.toString()

            if (tietLastName.text.toString().trim().isEmpty()) {
                tietLastName.error = "Ingresa tu apellido"
                tietLastName.requestFocus()
                return@setOnClickListener
            }
            params["lastName"] = tietLastName.text.toString()

            if (tietUsername.text.toString().trim().isEmpty()) {
                tietUsername.error = "Ingresa tu nombre de usuario"
                tietUsername.requestFocus()
                return@setOnClickListener
            }
            params["nickname"] = tietUsername.text.toString()
            // username cannot be edited here; it comes from the stored user and identifies the
            // account.
            params["username"] = user.username

            presenter.updateAccount(params)

        }
    }

    override fun displayToast(message: String) {
        Snackbar.make(clEditProfile, message, Snackbar.LENGTH_LONG).show()
    }

    override fun displayLoading(visibility: Boolean) {
        if (visibility) loadingDialog.show() else loadingDialog.dismiss()
    }

    override fun updateSuccess() {
        presenter.getUserInfo(user.username)
    }

    /**
     * Replaces the stored user with the fetched one; the user field and the text fields keep their
     * old values.
     */
    override fun responseUserInfo(user: User) {
        val modelPreferences = ModelPreferences(this)
        modelPreferences.putObject(PREFS_USER, user)
    }

    /*Funciones sensillas*/
    override fun onDestroy() {
        // Detaches the view first so late network callbacks from the presenter do nothing.
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
