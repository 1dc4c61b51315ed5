/*
 * Builds the settings screen from an XML preference resource and wires four preferences: a link to
 * the system notification settings, a digits-only PIN field, and two switches that need a PLUS
 * purchase. The send-email switch starts a chain of callbacks. A click opens a sign-in dialog, the
 * GET_ACCOUNTS permission is checked or requested under code 1003, the account chooser returns
 * under 1000, and a verification mail is sent with the lazily built Gmail credential. Each step
 * either moves on or calls preferenceSendEmailNegate, which turns the switch off and overwrites
 * the stored account name. The switch is turned on only when the send reports no authorization
 * error, or when the authorization screen returns RESULT_OK.
 */
package br.com.galdavio.guardian.fragment

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.extensions.getPrefs
import br.com.galdavio.guardian.extensions.setPrefs
import br.com.galdavio.guardian.extensions.toast
import br.com.galdavio.guardian.helper.Develop
import br.com.galdavio.guardian.model.PlanSubscribe
import br.com.galdavio.guardian.preference.DisabledAppearanceEditTextPreference
import br.com.galdavio.guardian.utils.Utils
import com.example.gmails4.SendMailUsingGmailService
import com.google.android.gms.common.SignInButton
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.util.ExponentialBackOff
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

/**
 * EasyPermissions calls onPermissionsGranted and onPermissionsDenied, and the fragment also calls
 * them itself through delegateToEasyPermission, so both paths share the same handling for code
 * 1003.
 */
class SettingsFragment2 : PreferenceFragmentCompat(), EasyPermissions.PermissionCallbacks {

    private var prefTakePhoto: SwitchPreferenceCompat? = null
    /**
     * Stays null until setupSendEmailAuthenticated runs, so every later use goes through a safe
     * call.
     */
    var prefSendEmailSwitch: SwitchPreferenceCompat? = null

    /**
     * Built on first access, which requires the fragment to be attached because requireContext
     * throws otherwise. It asks only for the Gmail send scope and restores any account name saved
     * under "accountName", so a chosen account is reused after the screen is recreated.
     */
    private val credentialGmail by lazy {
        GoogleAccountCredential
            .usingOAuth2(requireContext(), listOf("https://www.googleapis.com/auth/gmail.send"))
            .setBackOff(ExponentialBackOff())
            .apply {
                requireContext().getPrefs().getString("accountName", null)?.let { accountName ->
                    selectedAccountName = accountName
                }
            }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The resource must be loaded before any setup call, because each one looks up its
        // preference with findPreference.
        setPreferencesFromResource(R.xml.settings_preferences, rootKey)

        setupPreferenceHideNotifications()
        setupPasswordAlarm()
        setupSendEmailAuthenticated()
        setupPreferenceTakePhoto()
    }

    private fun setupPreferenceTakePhoto() {
        prefTakePhoto = findPreference(getString(R.string.key_preference_take_photo))
        val prefValueTakePhoto =
            getPrefs().getBoolean(getString(R.string.key_preference_take_photo), false)

        // The non-short-circuit or runs both purchase checks, and access is granted if either
        // product id has been bought.
        var accessFunction = Utils.hasPurchased(context, PlanSubscribe.PLUS.productId) or
                Utils.hasPurchased(context, PlanSubscribe.PLUS.productIdAnual)
        // When Develop.ifDebug runs its block, access is forced to true whatever the purchase
        // state.
        Develop.ifDebug { accessFunction = true }
        // The lock-tries field only changes its appearance to match access; its value is not
        // touched here.
        findPreference<DisabledAppearanceEditTextPreference>("pref_number_tries_lock")?.setEnabledAppearance(accessFunction)

        // A saved true value is shown as on only with access, so a lapsed purchase displays the
        // switch as off.
        prefTakePhoto?.isChecked = prefValueTakePhoto && accessFunction

        prefTakePhoto?.setOnPreferenceClickListener {
            // The click listener runs after the switch has toggled, so isChecked is the new state.
            // Turning it on without access shows the PLUS dialog and reverts it, while turning it
            // off is always allowed.
            if (prefTakePhoto?.isChecked == true && !accessFunction) {
                AlertDialog.Builder(context)
                    .setTitle(getString(R.string.pref_title_take_photo))
                    .setMessage(getString(R.string.recurso_disponivel_versao_plus))
                    .setPositiveButton(getString(R.string.entendi)) { _, _ -> }
                    .show()
                prefTakePhoto?.isChecked = false
            }
            // Returning true marks the click as handled.
            true
        }
    }

    private fun setupPreferenceHideNotifications() {
        findPreference<Preference>(getString(R.string.key_preference_hide_notifications))?.apply {
            setOnPreferenceClickListener {
                goToHideNotifications()
                true
            }
        }
    }

    private fun goToHideNotifications() {
        val intent = Intent()

        when {
            // From API 26 the package goes in the standard app-package extra, and only this branch
            // adds FLAG_ACTIVITY_NEW_TASK.
            SDK_INT >= 26 -> {
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("android.provider.extra.APP_PACKAGE", requireContext().packageName)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // API 21 to 25 read the package and uid from the extras named here.
            SDK_INT >= 21 -> {
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("app_package", requireContext().packageName)
                intent.putExtra("app_uid", requireContext().applicationInfo.uid)
            }
            else -> {
                // Older versions fall back to the app details screen, which is addressed by a
                // package: URI instead of extras.
                intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.data = Uri.parse("package:" + requireContext().packageName)
            }
        }

        requireContext().startActivity(intent)

    }

    private fun setupSendEmailAuthenticated() {
        prefSendEmailSwitch =
            findPreference(getString(R.string.key_preference_send_email))

        val prefValueSendEmail =
            getPrefs().getBoolean(getString(R.string.key_preference_send_email), false)

        var accessFunction = Utils.hasPurchased(context, PlanSubscribe.PLUS.productId) or
                Utils.hasPurchased(context, PlanSubscribe.PLUS.productIdAnual)
        Develop.ifDebug { accessFunction = true }

        // Same rule as the photo switch: the stored value counts only while access holds.
        prefSendEmailSwitch?.isChecked = prefValueSendEmail && accessFunction

        prefSendEmailSwitch?.setOnPreferenceClickListener {
            // Only switching on starts the sign-in flow. Switching off does nothing here, and the
            // stored account name is left as it is.
            if (prefSendEmailSwitch?.isChecked == true) {
                if (accessFunction) {
                    val switchPreference = it as SwitchPreferenceCompat
                    // If building the Google sign-in dialog throws, the plain dialog offers the
                    // same authentication path.
                    try {
                        showAlertGoogleAuthForGmail(switchPreference)
                    } catch (e: Exception) {
                        showAlertSimpleAuthForGmail(switchPreference)
                    }
                } else {
                    AlertDialog.Builder(context)
                        .setTitle(getString(R.string.perm_send_email))
                        .setMessage(getString(R.string.recurso_disponivel_versao_plus))
                        .setPositiveButton(getString(R.string.entendi)) { _, _ -> }
                        .show()
                    prefSendEmailSwitch?.isChecked = false
                }
            }
            true
        }
    }

    private fun showAlertGoogleAuthForGmail(it: SwitchPreferenceCompat) {
        val dialogView = layoutInflater.inflate(R.layout.custom_alert_dialog_login_google, null)
        val googleButton = dialogView.findViewById<SignInButton>(R.id.btnLoginGoogle)
        val alertDialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setOnCancelListener { _ ->
                it.isChecked = false
            }
            .create()
        val text = getString(R.string.fazer_login_com_google)
        // Called before the real click listener is set, because updateText installs an empty
        // listener of its own that must be overwritten.
        updateText(googleButton, text)
        googleButton.setOnClickListener { _ ->
            if (EasyPermissions.hasPermissions(requireContext(), Manifest.permission.GET_ACCOUNTS)) {
                selectAccountGmail()
            } else {
                EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.para_encontrar_sua_conta_precisamos_de_acesso),
                    1003,
                    Manifest.permission.GET_ACCOUNTS
                )
            }
            // dismiss does not fire the cancel listener, so the switch stays on while the
            // permission or account flow continues.
            alertDialog.dismiss()
        }
        alertDialog.show()
    }

    private fun updateText(googleButton: SignInButton, text: String) {
        googleButton.setOnClickListener { }
        // Sets the text on the first TextView child of the button and stops there. If the button
        // has no TextView child, nothing changes.
        for (i in 0 until googleButton.childCount) {
            val v: View = googleButton.getChildAt(i)
            if (v is TextView) {
                v.text = text
                return
            }
        }
    }

    private fun showAlertSimpleAuthForGmail(it: SwitchPreferenceCompat) {
        AlertDialog.Builder(context)
            .setTitle(it.title)
            .setMessage(R.string.dialog_message_send_email)
            .setPositiveButton(getString(R.string.autenticar)) { _, _ ->
                if (EasyPermissions.hasPermissions(requireContext(), Manifest.permission.GET_ACCOUNTS)) {
                    selectAccountGmail()
                } else {
                    EasyPermissions.requestPermissions(
                        this,
                        getString(R.string.para_encontrar_sua_conta_precisamos_de_acesso_aos_contatos),
                        1003,
                        Manifest.permission.GET_ACCOUNTS
                    )
                }
            }
            .setOnCancelListener { _ ->
                it.isChecked = false
            }
            .show()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Code 1003 marks the GET_ACCOUNTS request. A denial ends the email setup and overwrites
        // the saved account.
        if (requestCode == 1003) {
            preferenceSendEmailNegate()
            toast(getString(R.string.permissao_negada))
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == 1003) selectAccountGmail()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 1003) {
            // If the permission is missing and permanently denied, only the app settings screen
            // can grant it, so that dialog is shown. Otherwise the current permission state is
            // reported directly through delegateToEasyPermission.
            if (!EasyPermissions.hasPermissions(requireContext(), Manifest.permission.GET_ACCOUNTS) &&
                EasyPermissions.permissionPermanentlyDenied(this, Manifest.permission.GET_ACCOUNTS)) {
                showPermissionsAndroid()
            } else {
                delegateToEasyPermission(requestCode, Manifest.permission.GET_ACCOUNTS)
            }
        } else {
            // Results for other codes are passed to EasyPermissions unchanged.
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        }
    }

    private fun showPermissionsAndroid() {
        // The settings dialog reuses code 1003, so returning from it lands in onActivityResult,
        // which checks the permission again.
        AppSettingsDialog.Builder(this)
            .setRequestCode(1003)
            .setTitle(getString(R.string.permissao_contatos_requerida))
            .setRationale(getString(R.string.este_app_nao_vai_funcionar_sem_as_permissoes_necessarias))
            .build().show()
    }

    private fun selectAccountGmail() {
        // The chooser's result comes back under code 1000 in onActivityResult.
        startActivityForResult(credentialGmail.newChooseAccountIntent(), 1000)
    }

    /**
     * Sends a test mail to the chosen account. The switch turns on only when onAuthError gets null.
     * A non-null intent is started under 986, and its result decides the switch. A failed send
     * turns the switch off.
     */
    private fun sendEmailVerification(emailTo: String) {
        val mProgress = ProgressDialog(activity)
        mProgress.setMessage(getString(R.string.verificando_email))
        mProgress.show()

        SendMailUsingGmailService(
            context = requireContext(),
            credential = credentialGmail,
            toAddress = emailTo,
            subject = getString(R.string.app_configurado_com_sucesso),
            text = getString(R.string.email_enviado_como_verificacao),
            onAuthError = {
                if (mProgress.isShowing) {
                    mProgress.dismiss()
                }
                if (it != null) {
                    // A non-null intent means the user must grant access; its result arrives under
                    // REQUEST_AUTHORIZATION_GMAIL_REVOGATED.
                    startActivityForResult(it, REQUEST_AUTHORIZATION_GMAIL_REVOGATED)
                } else {
                    prefSendEmailSwitch?.isChecked = true
                }
            },
            onFailure = {
                if (mProgress.isShowing) {
                    mProgress.dismiss()
                }
                preferenceSendEmailNegate()
            }
        ).execute()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_AUTHORIZATION_GMAIL_REVOGATED -> {
                if (resultCode == Activity.RESULT_OK) {
                    prefSendEmailSwitch?.isChecked = true
                } else preferenceSendEmailNegate()
            }
            1000 -> {
                // The account name is read only from a successful result whose intent carries
                // extras. Any other result turns the switch off.
                if (resultCode == Activity.RESULT_OK && data != null && data.extras != null) {
                    val accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                    if (accountName != null) {
                        // The account is saved before the credential is updated, so the
                        // credential's lazy init can restore it later. The credential needs the
                        // account before the mail is sent.
                        setPrefs("accountName", accountName)
                        credentialGmail.selectedAccountName = accountName
                        sendEmailVerification(accountName)
                    } else {
                        preferenceSendEmailNegate()
                    }
                } else preferenceSendEmailNegate()
            }
            1003 -> {
                // After returning from the app settings screen, the permission is checked again
                // and routed to the granted or denied handler.
                delegateToEasyPermission(requestCode, Manifest.permission.GET_ACCOUNTS)
            }
        }
        // The superclass runs after the local handling, for every request code.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun preferenceSendEmailNegate() {
        prefSendEmailSwitch?.isChecked = false
        // The same key is read back when credentialGmail is first built.
        setPrefs("accountName", "")
    }

    private fun delegateToEasyPermission(requestCode: Int, permission: String) {
        // Turns the current permission state into a call to the matching EasyPermissions callback,
        // with the single permission wrapped in a list.
        if (EasyPermissions.hasPermissions(requireContext(), permission)) {
            onPermissionsGranted(requestCode, mutableListOf(permission))
        } else {
            onPermissionsDenied(requestCode, mutableListOf(permission))
        }
    }

    private fun setupPasswordAlarm() {
        findPreference<EditTextPreference>(getString(R.string.key_preference_password_pin))?.apply {
            // Returning false from numberCheck rejects the new value, so the stored PIN stays
            // unchanged.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                return@OnPreferenceChangeListener numberCheck(newValue)
            }

            setOnBindEditTextListener {
                // Only the keyboard changes here. Pasted or otherwise entered text is still
                // checked by numberCheck.
                it.inputType = InputType.TYPE_CLASS_NUMBER
            }

        }
    }

    override fun onResume() {
        super.onResume()
    }

    private fun showToastNotAvailable(
        message: String = getString(R.string.funcionalidade_nao_disponivel_na_versao_gratuita)
    ): Boolean {
        toast(message)
        return true
    }

    /**
     * Accepts only strings made entirely of digits. "0042" passes and keeps its leading zeros as
     * text. "" fails the empty check, because \d* would also match an empty string. "12a" fails
     * the regex.
     */
    private fun numberCheck(newValue: Any): Boolean {
        //Checking if the input string is non-empty and made of digits only
        val isNumber = (newValue.toString() != "") && newValue.toString().matches("\\d*".toRegex())

        return if (isNumber) {
            true
        } else {
            // The leading space separates the rejected value from the message in the toast.
            val invalidNumber = " " + resources.getString(R.string.is_an_invalid_number)
            toast(newValue.toString() + invalidNumber)
            false
        }
    }

    companion object {
        /**
         * Request code for the Gmail authorization intent started from sendEmailVerification.
         */
        private const val REQUEST_AUTHORIZATION_GMAIL_REVOGATED = 986
    }
}
