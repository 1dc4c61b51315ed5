/*
 * Runs the WhatsApp command settings screen. The WhatsApp switch turns on only when a PLUS product
 * has been purchased (or in a debug build) and notification-listener access is granted; the "only
 * to number" switch needs READ_CONTACTS; the reply number must be digits only. onStart re-reads
 * state and attaches listeners each time the screen becomes visible. Turning the WhatsApp switch
 * on may send the user to the system notification access screen; a delayed flag makes onResume
 * re-check access and start the worker and listener. Contact permission results, from the system
 * dialog or from app settings, all end in onPermissionsGranted or onPermissionsDenied.
 */
package br.com.galdavio.guardian.fragment

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.InputType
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
import br.com.galdavio.guardian.service.NotificationService11
import br.com.galdavio.guardian.utils.NotificationListenerUtils
import br.com.galdavio.guardian.utils.Utils
import br.com.galdavio.guardian.worker.NotificationWorker
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class SettingsCommandsFragment : PreferenceFragmentCompat(), EasyPermissions.PermissionCallbacks {

    /**
     * Set about one second after the notification access screen is launched. onResume re-checks
     * access only while this is true, and clears it on every resume.
     */
    private var waitingResultNotification = false
    private var prefCommandOnlyNumberWhatsApp: SwitchPreferenceCompat? = null

    private var prefCommandWhatsApp: SwitchPreferenceCompat? = null

    companion object{
        private const val REQUEST_PERMISSION_READ_CONTACTS = 2345
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_commands_preferences, rootKey)
    }

    override fun onStart() {
        super.onStart()
        // These run in onStart, not onCreatePreferences, so returning from another screen re-reads
        // the stored and permission state into the switches.
        setupNumberToReplyLocate()
        setupPreferenceWhatsApp()
        setupPreferenceOnlyToNumberWhatsApp()
        setupPreferenceHelpWhatsApp()
    }

    private fun setupPreferenceHelpWhatsApp() {
        val key = getString(R.string.key_preference_help_whatsapp)
        val preference = findPreference<Preference>(key)
        preference?.setOnPreferenceClickListener {
            showAlertHelpCommandWhatsApp()
            true
        }
    }

    private fun setupPreferenceOnlyToNumberWhatsApp() {
        val key = getString(R.string.key_preference_exec_only_to_number_whatsapp)
        prefCommandOnlyNumberWhatsApp = findPreference(key)
        // For a switch, the click listener runs after the toggle, so isChecked is the new state.
        // Only turning it on opens the contact dialog; turning it off needs no permission work.
        prefCommandOnlyNumberWhatsApp?.setOnPreferenceClickListener {
            val pref = it as SwitchPreferenceCompat
            if (pref.isChecked) {
                //CHECANDO PERMISSOES DE LEITURA DAS AGENDAS
                showAlertPermissionContact(pref)
            }
            true
        }
    }

    private fun setupPreferenceWhatsApp() {
        val key = getString(R.string.key_preference_command_whatsapp)

        //PREFERENCIAS
        prefCommandWhatsApp = findPreference(key)

        //BUSCANDO SE A OPCAO ESTA ATIVADA
        val enable = getPrefs(this).getBoolean(
                getString(R.string.key_preference_command_whatsapp), false)

        //ACESSO
        var hasAccessReplyWhatsApp = Utils.hasPurchased(context, PlanSubscribe.PLUS.productId)
                .or(Utils.hasPurchased(context, PlanSubscribe.PLUS.productIdAnual))

        //ACESSO A FUNCIONALIDADE EM DEBUG MODE
        Develop.ifDebug {
            hasAccessReplyWhatsApp = true
        }

        // NotificationListenerService exists only from API 18, so older devices get a switch
        // forced off with no click listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            prefCommandWhatsApp?.isChecked = false
        } else {
            // All three must hold. For example, a stored true with no listener access shows false,
            // and setting isChecked also persists false under the switch's key.
            prefCommandWhatsApp?.isChecked = enable && permissionNotificationOK() && hasAccessReplyWhatsApp

            prefCommandWhatsApp?.setOnPreferenceClickListener {
                // Only the on transition is handled. Turning the switch off stops neither the
                // worker nor the listener here.
                if(prefCommandWhatsApp?.isChecked == true){
                    if (hasAccessReplyWhatsApp){
                        if(permissionNotificationOK()) {
                            // Skips scheduling when the listener service is already running.
                            if(!NotificationListenerUtils.isNotificationListenerServiceRunning(requireContext())){
                                startServiceNotification()
                            }
                        } else {
                            NotificationListenerUtils.launchNotificationAccessSettings(this)
                            // Re-checked in onResume once the user is back from the settings screen
                            Handler().postDelayed({
                                waitingResultNotification = true
                            }, 1000)

                        }
                    } else {
                        // context!! throws if the fragment is detached when the click arrives.
                        AlertDialog
                                .Builder(context!!)
                                .setTitle(R.string.whatsApp_header)
                                .setMessage(R.string.recurso_disponivel_versao_plus)
                                .setPositiveButton(getString(R.string.entendi)) { _: DialogInterface, _: Int ->

                                }
                                .show()

                        // Undoes the toggle the click already made, because the user has no plan
                        // access.
                        prefCommandWhatsApp?.isChecked = false

                    }
                }
                true
            }
        }
    }

    /**
     * First of two chained dialogs; its positive button opens the step-by-step dialog.
     */
    private fun showAlertHelpCommandWhatsApp() {
        AlertDialog
                .Builder(context!!)
                .setTitle(R.string.dialog_title_help_whats)
                .setMessage(R.string.dialog_message_help_whats)
                .setPositiveButton(getString(R.string.entendi)) { _: DialogInterface, _: Int ->
                    showAlertHelpCommandWhatsApp2()
                }
                .show()
    }

    private fun showAlertHelpCommandWhatsApp2() {
        AlertDialog
                .Builder(context!!)
                .setTitle(R.string.passo_a_passo)
                .setMessage(R.string.dialog_message_help_whats2)
                .setPositiveButton(getString(android.R.string.ok)) { _: DialogInterface, _: Int ->

                }
                .show()
    }

    /**
     * OK either confirms the switch at once, if READ_CONTACTS is held, or starts a runtime request
     * whose result arrives in onRequestPermissionsResult. Cancelling the dialog (back or outside
     * tap) unchecks the switch.
     */
    private fun showAlertPermissionContact(pref: SwitchPreferenceCompat) {
        AlertDialog
                .Builder(context!!)
                .setTitle(pref.title)
                .setMessage(R.string.dialog_message_permission_contact)
                .setPositiveButton(getString(android.R.string.ok)) { _: DialogInterface, _: Int ->
                    //CHEAR PERMISSION WITH EZPERMISSION
                    if (EasyPermissions.hasPermissions(requireContext(), Manifest.permission.READ_CONTACTS)) {
                        pref.setChecked(true)
                    } else {
                        EasyPermissions.requestPermissions(
                                this,
                                getString(R.string.dialog_message_permission_contact),
                                REQUEST_PERMISSION_READ_CONTACTS,
                                Manifest.permission.READ_CONTACTS)
                    }
                }
                .setOnCancelListener { pref.setChecked(false) }
                .show()
    }

    /**
     * Denial also clears the stored target number, not just the switch.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == REQUEST_PERMISSION_READ_CONTACTS) {
            preferenceReadContactsNegate()
            toast(this, getString(R.string.permissao_negada))
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == REQUEST_PERMISSION_READ_CONTACTS) {
            prefCommandOnlyNumberWhatsApp?.setChecked(true)
        }
    }

    /**
     * The contact request is resolved here rather than passed to EasyPermissions. If the
     * permission is still missing and permanently denied, the app settings dialog is shown.
     * Otherwise the outcome is decided by the current permission state.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_PERMISSION_READ_CONTACTS -> if (!EasyPermissions.hasPermissions(requireContext(), Manifest.permission.READ_CONTACTS) &&
                    EasyPermissions.permissionPermanentlyDenied(this, Manifest.permission.READ_CONTACTS)) {
                showPermissionsAndroid()
            } else {
                delegateToEasyPermission(requestCode, Manifest.permission.READ_CONTACTS)
            }
            else -> //CHEAR PERMISSION WITH EZPERMISSION
                EasyPermissions.onRequestPermissionsResult(
                        requestCode, permissions, grantResults, this)
        }
    }

    /**
     * Reuses REQUEST_PERMISSION_READ_CONTACTS, so returning from app settings arrives in
     * onActivityResult with that code.
     */
    private fun showPermissionsAndroid() {
        AppSettingsDialog.Builder(this)
                .setRequestCode(REQUEST_PERMISSION_READ_CONTACTS)
                .setTitle(getString(R.string.permissao_contatos_requerida))
                .setRationale(getString(R.string.este_app_nao_vai_funcionar_sem_as_permissoes_necessarias))
                .build()
                .show()
    }

    /**
     * After app settings the grant state may have changed, so it is read again instead of trusting
     * resultCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_PERMISSION_READ_CONTACTS) {
            delegateToEasyPermission(requestCode, Manifest.permission.READ_CONTACTS)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Resets the switch, its stored boolean and the stored number to "" together, so no number
     * remains without the contact permission.
     */
    private fun preferenceReadContactsNegate() {
        prefCommandOnlyNumberWhatsApp?.setChecked(false)
        setPrefs(
                this, getString(R.string.key_preference_exec_only_to_number_whatsapp),
                false)
        setPrefs(
                this,
                getString(R.string.key_preference_number_exec_command_whatsapp),
                "")
    }

    /**
     * Decides the outcome from the actual permission state and calls the same callbacks
     * EasyPermissions would.
     */
    private fun delegateToEasyPermission(requestCode: Int, permission: String) {
        if (EasyPermissions.hasPermissions(requireContext(), permission))
            onPermissionsGranted(requestCode, mutableListOf(permission))
        else
            onPermissionsDenied(requestCode, mutableListOf(permission))
    }

    private fun setupNumberToReplyLocate() {
        val key = getString(R.string.key_preference_number_exec_command_whatsapp)
        val preference = findPreference<EditTextPreference>(key)
        // Returning false from numberCheck rejects the edit, so an invalid value is never saved.
        preference?.setOnPreferenceChangeListener { _, newValue -> numberCheck(newValue) }
        preference?.setOnBindEditTextListener {
            // Sets only the keyboard type; typed or pasted text is still checked by numberCheck.
            it.inputType = InputType.TYPE_CLASS_NUMBER
        }
    }

    private fun numberCheck(newValue: Any): Boolean {
        // matches must cover the whole string. For example, "5511999" passes, while "+55 11" fails
        // on the '+' and space. The empty check is needed because \d* also matches "".
        val isValidPhone = Regex("\\d*").matches(newValue.toString()) && newValue.toString() != ""
        if (!isValidPhone) {
            // Shows the rejected text followed by the error message.
            toast(this, newValue.toString() + " " + resources.getString(R.string.is_an_invalid_number))
            return false
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        if (waitingResultNotification) {
            // Only the listener access is re-checked here, because plan access was already
            // verified before the settings screen was launched.
            prefCommandWhatsApp?.isChecked = permissionNotificationOK()
            if (permissionNotificationOK() &&
                    !NotificationListenerUtils.isNotificationListenerServiceRunning(requireContext()))
                startServiceNotification()

            Develop.ifDebug {
                toast(this, "Permission: " + permissionNotificationOK() +
                        "Serviço: " + NotificationListenerUtils.isNotificationListenerServiceRunning(requireContext()))
            }
        }
        waitingResultNotification = false
    }

    /**
     * Schedules the background worker first, then enables the listener service.
     */
    private fun startServiceNotification() {
        //1. INICIA O SERVIÇO EM SEGUNDO PLANO
        NotificationWorker.schedule(requireContext())
        //2. ATIVA O NOTIFICATION LISTENER ANDROID
        NotificationListenerUtils.enableNotificationListenerService(requireContext())
    }

    /**
     * True only when NotificationService11 is among the enabled notification listeners.
     */
    private fun permissionNotificationOK() =
            NotificationListenerUtils.isListenerEnabled(requireContext(), NotificationService11::class.java)

}
