/*
 * Runs the sign-in screen: Facebook and Google sign-ins are turned into a shared `request` map and
 * `token`, and the presenter is then asked whether that username exists. The presenter answers
 * through the view callbacks, which form a chain. A known user goes from userExistResponse to
 * getAccessToken, then responseAccessToken stores the token and asks for user info, and
 * responseUserInfo stores the user and opens HomeActivity. An unknown user is sent to
 * SignupActivity with the collected request. `request`, `token` and `authProvider` are shared by
 * these callbacks and must be set before userExist is called.
 */
package com.melretra.ui.socialauth

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.OAuthProvider
import com.melretra.R
import com.melretra.dialogs.LoadingDialog
import com.melretra.models.AccessToken
import com.melretra.models.ResponseCode
import com.melretra.models.User
import com.melretra.ui.home.HomeActivity
import com.melretra.ui.login.LoginActivity
import com.melretra.ui.signup.SignupActivity
import com.melretra.utils.PREFS_ACCESS_TOKEN
import com.melretra.utils.PREFS_USER
import com.melretra.utils.ModelPreferences

import org.json.JSONException

import java.util.concurrent.Callable

class MainActivity : AppCompatActivity(), MainContract.View {

    /**
     * Assigned through setPresenter in onCreate; every sign-in path and onDestroy rely on it being
     * set by then.
     */
    internal lateinit var presenter: MainContract.Presenter

    /**
     * Receives Facebook login results; onActivityResult forwards every result whose code is not
     * RC_SIGN_IN here.
     */
    var callbackManager = CallbackManager.Factory.create()

    val TAG = "MainActivity"
    /**
     * Request code that marks the Google sign-in result in onActivityResult.
     */
    val RC_SIGN_IN = 1440

    var provider: OAuthProvider.Builder = OAuthProvider.newBuilder("twitter.com")

    val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Replaced with a fresh map at each Google or Facebook sign-in, so keys from an earlier
     * attempt never leak in. It is later sent whole to SignupActivity, and its "username" is
     * reused for getUserInfo.
     */
    var request = hashMapOf<String,Any>()
    /**
     * Set just before userExist is called in both sign-in paths, so it is initialised by the time
     * userExistResponse reads it.
     */
    lateinit var token: String
    /**
     * "GOOGLE" or "FACEBOOK"; passed as-is to userExist and SignupActivity, lower-cased for
     * getAccessToken.
     */
    var authProvider = ""
    private lateinit var loadingDialog : LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Created before the presenter exists, since the presenter can call displayLoading, which
        // needs this dialog.
        loadingDialog = LoadingDialog(this@MainActivity)

        setPresenter(MainPresenter(this@MainActivity))

        initViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Drops any stored user on every activity result, whichever provider answers.
        ModelPreferences(this@MainActivity).removeObject(PREFS_USER)

        // Only the Google result carries RC_SIGN_IN; everything else, including Facebook login,
        // goes through callbackManager.
        if (requestCode == RC_SIGN_IN) {
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun handleSignInInstagramResult(logout: Callable<Void>?) {

    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in failed; the catch below only logs the
            // status code.
            val account = completedTask.getResult(ApiException::class.java)

            // Signed in successfully, check whether the user is already registered.
            Log.d(TAG, "gmail:onSuccess")
            // Without an id token the sign-in goes no further; an absent name is left out of the
            // request, as for Facebook.
            token = account?.idToken ?: return
            request = hashMapOf()
            account.givenName?.let { request["firstName"] = it }
            account.familyName?.let { request["lastName"] = it }
            // Google uses the email both as contact address and as username, unlike Facebook,
            // which uses its account id.
            request["electronicAddress"] = account.email!!
            request["username"] = account.email!!
            request["avatar"] = account.photoUrl.toString()

            authProvider = "GOOGLE"
            // The answer arrives later in userExistResponse.
            presenter.userExist(request["username"] as String, authProvider)
        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "signInResult:failed code=" + e.statusCode)
        }
    }

    /**
     * Registers the Facebook callback once and wires each button to its sign-in flow.
     */
    override fun initViews() {
        LoginManager.getInstance().registerCallback(callbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        Log.d(TAG, "facebook:onSuccess")
                        val request = GraphRequest.newMeRequest(
                                loginResult.accessToken
                        ) { obj, response ->
                            // A failed profile request answers no object; the sign-in goes no further.
                            if (obj == null) return@newMeRequest
                            token = loginResult.accessToken.token!!
                            this@MainActivity.request = hashMapOf()
                            // Each field has its own try because JSONObject.get throws for a
                            // missing key; a missing field only leaves that key out of the map.
                            try {
                                this@MainActivity.request["firstName"] = obj.get("first_name")
                            } catch (e: JSONException) {
                                Log.d(TAG, e.message)
                            }
                            try {
                                this@MainActivity.request["lastName"] = obj.get("last_name")
                            } catch (e: JSONException) {
                                Log.d(TAG, e.message)
                            }
                            try {
                                this@MainActivity.request["electronicAddress"] = obj.get("email")
                            } catch (e: JSONException) {
                                Log.d(TAG, e.message)
                            }
                            try {
                                this@MainActivity.request["username"] = obj.get("id")
                            } catch (e: JSONException) {
                                Log.d(TAG, e.message)
                            }
                            try {
                                // Any gender other than "male", including "female", maps to
                                // "FEMENINO"; if the field is absent, the key is left out.
                                this@MainActivity.request["gender"] = if (obj.get("gender") == "male") "MASCULINO" else "FEMENINO"
                            } catch (e: JSONException) {
                                Log.d(TAG, e.message)
                            }
                            try {
                                // The photo URL is nested two levels deep, under picture.data.url.
                                this@MainActivity.request["avatar"] = obj.getJSONObject("picture").getJSONObject("data").getString("url")
                            } catch (e: JSONException) {
                                Log.d(TAG, e.message)
                            }

                            authProvider = "FACEBOOK"
                            // The cast needs "id" to have been read as a String; Facebook's id
                            // becomes the username.
                            presenter.userExist(this@MainActivity.request["username"] as String, authProvider)
                        }
                        val parameters = Bundle()
                        // Without this fields list, the me request would not return the names,
                        // email, gender or large picture read above.
                        parameters.putString("fields", "id,name,first_name,last_name,email,gender, picture.type(large)")
                        request.parameters = parameters
                        request.executeAsync()
                    }

                    override fun onCancel() {

                    }

                    override fun onError(exception: FacebookException) {
                    }
                })
        val fbButton: MaterialButton = findViewById(R.id.btnFacebook)
        fbButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The login result comes back through onActivityResult and callbackManager to the
                // callback registered above.
                LoginManager.getInstance().logInWithReadPermissions(
                        this@MainActivity,
                        listOf("email", "public_profile")
                )
            }
        })

        // Instagram Auth
        val instagramButton: MaterialButton = findViewById(R.id.btnInstagram)
        instagramButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens Instagram's authorize page in an external viewer with response_type
                // "code". Nothing returns through onActivityResult; the redirect goes to the
                // redirect_uri instead.
                val builder = Uri.Builder()
                builder.scheme("https")
                        .authority("api.instagram.com")
                        .appendPath("oauth")
                        .appendPath("authorize")
                        .appendQueryParameter("app_id", "YOUR_INSTAGRAM_APP_ID")
                        .appendQueryParameter("redirect_uri", "https://www.audioshow.example/login/?provider=instagram")
                        .appendQueryParameter("scope", "user_profile")
                        .appendQueryParameter("response_type", "code")
                val myIntent = Intent(Intent.ACTION_VIEW, builder.build())
                startActivity(myIntent)
            }
        })

        // Configure Google Sign In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build()
        val mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        val gmailButton: MaterialButton = findViewById(R.id.btnGmail)
        gmailButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val signInIntent = mGoogleSignInClient.signInIntent
                // The result returns to onActivityResult under RC_SIGN_IN.
                startActivityForResult(signInIntent, RC_SIGN_IN)
            }
        })

        val tvSignup: TextView = findViewById(R.id.tvSignup)
        tvSignup.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val signupIntent = Intent(this@MainActivity, SignupActivity::class.java)
                // Plain signup sends only the provider "MELRETRA", with no request or token
                // extras, unlike the path from userExistResponse.
                signupIntent.putExtra("authProvider", "MELRETRA")
                startActivity(signupIntent)
            }
        })

        val emailButton: MaterialButton = findViewById(R.id.btnEmail)
        emailButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(this@MainActivity, LoginActivity::class.java))
            }
        })
    }

    private fun checkForInstagramData() {
        val uri = intent.data
        if (uri != null && uri.scheme.equals("sociallogin") && uri.fragment != null) {
            val partialToken = uri.fragment!!.replaceFirst("access_token=", "")
            if (partialToken != null) {
                handleSignInInstagramResult(
                        Callable {
                            Log.d("token: ", "received")
                            null
                        }
                )
            } else {
                handleSignInInstagramResult(null)
            }
        }
    }

    override fun setPresenter(presenter: MainContract.Presenter) {
        this.presenter = presenter
    }

    override fun displayToast(message: String) {
        // Shown on the clMain root layout.
        Snackbar.make(findViewById<ConstraintLayout>(R.id.clMain), message, Snackbar.LENGTH_SHORT).show()
    }

    override fun displayLoading(visibility : Boolean) {
        if(visibility)
            loadingDialog.show()
        else
            loadingDialog.dismiss()
    }

    override fun userExistResponse(response: ResponseCode) {
        // Code "0" means the username is already registered. Any other code sends the user to
        // signup with the collected profile, token and provider.
        if (response.code == "0") {
            // For example "FACEBOOK" becomes "facebook".
            presenter.getAccessToken(authProvider.toLowerCase(), token)
        } else {
            val signupIntent = Intent(this@MainActivity, SignupActivity::class.java)
            signupIntent.putExtra("request", request)
            signupIntent.putExtra("token", token)
            signupIntent.putExtra("authProvider", authProvider)
            startActivity(signupIntent)
        }
    }

    override fun responseAccessToken(accessToken: AccessToken) {
        ModelPreferences(this@MainActivity).putObject(PREFS_ACCESS_TOKEN, accessToken)
        // Uses the same username that userExist checked, still held in `request`.
        presenter.getUserInfo(request["username"].toString())
    }

    override fun responseUserInfo(user: User) {
        ModelPreferences(this@MainActivity).putObject(PREFS_USER, user)
        val intent = Intent(this@MainActivity, HomeActivity::class.java)
        // CLEAR_TOP plus finish() keeps the sign-in screen off the back stack once the user is
        // stored.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        // The presenter is released before the activity finishes tearing down.
        presenter.onDestroy()
        super.onDestroy()
    }
}
