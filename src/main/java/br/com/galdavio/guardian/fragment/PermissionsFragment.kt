/*
 * Shows a preference screen of switches for what the app needs (location, device admin,
 * notification access, camera with screen overlay, storage, accounts and battery optimization
 * exemption) and keeps each switch in step with the real state. Each setup method finds its
 * switch, hides it when the grant is already held (device admin stays visible) and installs a
 * click listener that starts a runtime request, a system settings screen or the app settings
 * dialog. Results come back by three routes tied together by request codes:
 * onRequestPermissionsResult for runtime dialogs, onActivityResult for settings screens, and
 * onResume for overlay and notification access, which raise a waiting flag instead. For the
 * location, camera, storage and accounts switches, onPermissionsGranted and onPermissionsDenied
 * set the final checked state.
 */
package br.com.galdavio.guardian.fragment

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.extensions.AppIsDeviceAdmin
import br.com.galdavio.guardian.extensions.devicePoliceManager
import br.com.galdavio.guardian.extensions.getPrefs
import br.com.galdavio.guardian.extensions.permsLocations
import br.com.galdavio.guardian.extensions.powerManager
import br.com.galdavio.guardian.extensions.setPrefs
import br.com.galdavio.guardian.extensions.toast
import br.com.galdavio.guardian.helper.Permissions
import br.com.galdavio.guardian.receiver.AdminDeviceGaldavio
import br.com.galdavio.guardian.service.NotificationService11
import br.com.galdavio.guardian.utils.NotificationListenerUtils
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

/**
 * Request codes tie each request to its switch: 1059 location, 659 camera, 759 storage, 859
 * accounts, 559 device admin, 959 overlay and 1159 battery. The same code is reused when the app
 * settings dialog is shown for that permission.
 */
class PermissionsFragment : PreferenceFragmentCompat(),
        EasyPermissions.PermissionCallbacks {

    /**
     * Raised one second after the overlay settings screen is launched; onResume reads it and
     * clears it, so only a resume after that delay re-checks the camera switch.
     */
    private var waitingResultOverlay = false
    /**
     * Same pattern for notification access: raised one second after its settings screen opens,
     * then read and cleared in onResume.
     */
    private var waitingResultNotification = false

    //--------------------------------------------------------
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must run before the setup calls, because each findPreference looks up a key in this
        // inflated XML; a key that is not found leaves the switch null, and every later ?. call on
        // it does nothing.
        setPreferencesFromResource(R.xml.permissions_preferences, rootKey)

        setupPermissionsLocation()
        setupPermissionsAdminDevice()
        setupPermissionsNotifications()
        setupPermissionsCamera()
        setupPermissionsStorage()
        setupPermissionsAccounts()
        setupPermissionsBattery()
    }

    //--------------------------------------------------------
    private var prefNotifications: SwitchPreferenceCompat? = null
    /**
     * Notification access has no runtime dialog, so a click only opens the system listener
     * settings, and the result is read back in onResume.
     */
    private fun setupPermissionsNotifications() {

        prefNotifications = findPreference("perm_notifications")

        // Notification listener services exist from API 18; below that the switch is hidden.
        if (Build.VERSION.SDK_INT >= 18) {
            val perm = permissionNotificationOK()
            prefNotifications?.isVisible = !perm
            prefNotifications?.isChecked = perm
            prefNotifications?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // A SwitchPreferenceCompat flips its checked state before this listener runs, so
                // true here means the user has just turned it on; turning it off only leaves it
                // unchecked. The same reading holds for the other switches.
                if (prefNotifications?.isChecked ?: true) {
                    // The waiting flag is raised later through a Handler, so a resume that arrives
                    // within that second is ignored, and the next one re-reads isListenerEnabled.
                    NotificationListenerUtils.launchNotificationAccessSettings(this)
                    //precisa passar aqui onResume
                    Handler().postDelayed({ waitingResultNotification = true }, 1000)
                }
                true
            }
        } else {
            prefNotifications?.isVisible = false
        }
    }

    //--------------------------------------------------------
    private var prefBattery: SwitchPreferenceCompat? = null
    /**
     * Hidden when the app is already exempt from battery optimization; otherwise a click opens the
     * system exemption request, whose return is handled under 1159.
     */
    private fun setupPermissionsBattery() {
        prefBattery = findPreference("perm_battery")

        // isIgnoringBatteryOptimizations and the request action exist from API 23, so older
        // devices never show this switch.
        if (Build.VERSION.SDK_INT >= 23) {
            val packName = requireContext().packageName
            val isIgnoring = powerManager.isIgnoringBatteryOptimizations(packName)
            prefBattery?.isVisible = !isIgnoring
            prefBattery?.isChecked = isIgnoring
            prefBattery?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Both branches return true; only turning the switch on starts a request.
                if (prefBattery?.isChecked ?: true) {

                    requestBatteryOptimization()
                    true
                } else {
                    true
                }
            }

        } else {
            prefBattery?.isVisible = false
        }
    }

    //--------------------------------------------------------
    private fun requestBatteryOptimization() {
        val myIgnoringIntent = Intent()
        myIgnoringIntent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        // The package: URI names this app, so the system dialog asks about this package only; the
        // 1159 branch then re-queries the exemption rather than reading resultCode.
        myIgnoringIntent.data = Uri.parse("package:${requireContext().packageName}")
        startActivityForResult(myIgnoringIntent, 1159)
    }

    //--------------------------------------------------------
    //  Localização
    //--------------------------------------------------------
    private fun permissionLocationOk():Boolean {
        // True only when every permission returned by permsLocations() is held.
        return EasyPermissions.hasPermissions(requireContext(), *permsLocations())
    }

    private fun permissionLocationDeniedPermanently():Boolean{
        // Needs both the asked flags and EasyPermissions' check that some permission no longer
        // shows a rationale; see asked below for why the flag is required.
        return asked(*permsLocations()) && EasyPermissions.somePermissionPermanentlyDenied(requireActivity(),  permsLocations().toMutableList())
    }

    private var prefLocation: SwitchPreferenceCompat? = null
    private fun setupPermissionsLocation() {
        prefLocation = findPreference("perm_location")


        // apply makes the Boolean the receiver, so a held permission hides the switch and an
        // unheld one shows it unchecked.
        permissionLocationOk().apply {
            prefLocation?.isVisible = !this
            prefLocation?.isChecked = this
        }
        prefLocation?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            if (prefLocation?.isChecked ?: true) {


                if (!permissionLocationOk()) {
                    // A permanent denial can only be undone in app settings, so the settings
                    // dialog is shown with code 1059, and the user's return is routed through
                    // onActivityResult.
                    if (permissionLocationDeniedPermanently()) {
                        showPermissionsAndroid(1059)
                    } else {
                        // The summary string is the rationale EasyPermissions shows before asking
                        // when the system says one is due.
                        EasyPermissions.requestPermissions(
                                this, getString(R.string.perm_summary_location), 1059, *permsLocations()
                        )
                    }
                }
            }
            true
        }
    }

    //--------------------------------------------------------
    //  Admin Device
    //--------------------------------------------------------
    private var prefAdmin: SwitchPreferenceCompat? = null
    private fun setupPermissionsAdminDevice() {
        prefAdmin = findPreference("perm_device_admin")
        // Unlike the other switches this one stays visible while active, because it is also the
        // way to remove the admin.
        AppIsDeviceAdmin().apply {
            prefAdmin?.isVisible = true
            prefAdmin?.isChecked = this
        }

        prefAdmin?.onPreferenceClickListener = Preference.OnPreferenceClickListener {

            // The state is read fresh instead of from isChecked, which the click has already
            // flipped: an active admin leads to the removal dialog, an inactive one to the
            // activation screen.
            if (AppIsDeviceAdmin()) {
                removerAppDeviceAdmin()
            } else {
                requestAdminDevice()
            }

            true
        }
    }

    //--------------------------------------------------------
    private fun removerAppDeviceAdmin() {

        (AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.remover_app_de_administrador))
                .setCancelable(false)
                .setMessage(getString(R.string.message_remover_app_device_admin))
                .setPositiveButton(android.R.string.yes, { di, i ->
                    val compName = ComponentName(requireContext(), AdminDeviceGaldavio::class.java)
                    // Removal uses the same receiver component that requestAdminDevice activates.
                    devicePoliceManager.removeActiveAdmin(compName)

                    // Yes leaves the switch off to match the removal; No sets it back on, since
                    // the click had already flipped it off. The dialog is not cancelable, so one
                    // of the two buttons must be chosen.
                    prefAdmin?.isChecked = false
                })
                .setNegativeButton(android.R.string.no, { di, i ->
                    prefAdmin?.isChecked = true
                    di.dismiss()
                })
                .show())
    }

    //---------------------------------------------
    private fun requestAdminDevice() {
        // The explanation extra is shown on the system activation screen; under 559
        // onActivityResult checks the switch only for RESULT_OK, so backing out or cancelling
        // unchecks it.
        val compName = ComponentName(requireContext(), AdminDeviceGaldavio::class.java)
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName)
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, resources.getString(R.string.device_admin_explanation))
        startActivityForResult(intent, 559)
    }

    //--------------------------------------------------------
    //  Câmera
    //--------------------------------------------------------
    private var prefCamera: SwitchPreferenceCompat? = null
    private fun setupPermissionsCamera() {
        prefCamera = findPreference("perm_camera")

        (if (Build.VERSION.SDK_INT >= 23)
            permissionCameraOk() && Settings.canDrawOverlays(activity)
        else
            permissionCameraOk()).apply {
            prefCamera?.isVisible = !this
            prefCamera?.isChecked = this
        }


        prefCamera?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            if (prefCamera?.isChecked ?: true) {

                // Camera permission comes first, then the overlay: with camera already held and
                // the overlay missing, the click goes straight to the overlay screen.
                if (permissionCameraOk()) {
                    if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(activity)) {
                        requestPermissionOverlay()
                    }
                } else if (permissionCameraDeniedPermanently()) {
                    // Permanent denial goes to app settings under 659; otherwise a runtime request
                    // under the same code follows.
                    showPermissionsAndroid(659)
                } else {
                    requestPermissionCamera()
                }
            }
            true
        }
    }

    private fun permissionCameraOk():Boolean{
        return EasyPermissions.hasPermissions(requireContext(), Manifest.permission.CAMERA)
    }

    private fun permissionCameraDeniedPermanently():Boolean{
        // Same two-part test as for location, applied to CAMERA alone.
        return asked(Manifest.permission.CAMERA) && EasyPermissions.somePermissionPermanentlyDenied(requireActivity(), mutableListOf(Manifest.permission.CAMERA))
    }

    //--------------------------------------------------------
    private fun requestPermissionCamera(){
        EasyPermissions.requestPermissions(
                this, getString(R.string.perm_summary_camera), 659, Manifest.permission.CAMERA)
    }

    //--------------------------------------------------------
    private fun requestPermissionOverlay() {
        // Does nothing below API 23 or when the overlay grant is already present, so callers may
        // reach it in either state.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(requireContext())) {
            val overlayIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${requireContext().packageName}"))
            overlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // No case for 959 exists in onActivityResult; the outcome is read in onResume through
            // waitingResultOverlay instead.
            startActivityForResult(overlayIntent, 959)
            Handler().postDelayed({ waitingResultOverlay = true }, 1000)
        }
    }

    //--------------------------------------------------------
    //Sincronização de botões em detrimento do usuário remover.
    override fun onResume() {
        super.onResume()
        // After the overlay screen: with the overlay granted, the switch is checked if camera is
        // held, otherwise a camera request follows and finishes in onPermissionsGranted; without
        // the overlay the switch is unchecked.
        if (waitingResultOverlay) { //Overlay тут
            if (permissionOverlayOK()) {
                if (permissionCameraOk()) {
                    prefCamera?.isChecked = true
                } else {
                    requestPermissionCamera()
                }
            } else {
                prefCamera?.isChecked = false
            }
        }
        // Cleared whether or not it was set, so each return from the settings screen is handled
        // once.
        waitingResultOverlay = false
        if (waitingResultNotification) {
            // Re-reads the listener state because only the system settings screen can change it.
            prefNotifications?.isChecked = permissionNotificationOK()
        }
        waitingResultNotification = false

    }
    //-------------------------------------------------------
    //Notification
    //--------------------------------------------------------
    private fun permissionNotificationOK():Boolean{
        // Asks NotificationListenerUtils whether NotificationService11 is an enabled listener for
        // this context.
        return NotificationListenerUtils.isListenerEnabled(requireContext(), NotificationService11::class.java)
    }
    //--------------------------------------------------------------
    //  Storage (Armazenamento)
    //----------------------------------------------------------------
    private fun permissionStorageOk():Boolean{
        return EasyPermissions.hasPermissions(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun permissionStorageDeniedPermanently():Boolean{
        return asked(Manifest.permission.WRITE_EXTERNAL_STORAGE) && EasyPermissions.somePermissionPermanentlyDenied(requireActivity(), mutableListOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    private var prefStorage: SwitchPreferenceCompat? = null
    private fun setupPermissionsStorage() {
        prefStorage = findPreference("perm_storage")

        (permissionStorageOk()).apply {
            prefStorage?.isVisible = !this
            prefStorage?.isChecked = this
        }

        prefStorage?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            if (prefStorage?.isChecked ?: true) {
                // Permanent denial opens app settings with 759; otherwise a runtime request goes
                // out under the same code.
                if (permissionStorageDeniedPermanently()) {
                    showPermissionsAndroid(759)
                } else {
                    EasyPermissions.requestPermissions(
                            this, getString(R.string.perm_summary_storage), 759, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                }
            }
            true
        }
    }

    //----------------------------------------------------------
    //  Account (Contato)
    //-------------------------------------------------------------
    private fun permissionAccountsOk():Boolean{
        return EasyPermissions.hasPermissions(requireContext(), Manifest.permission.GET_ACCOUNTS)
    }

    private fun permissionAccountsDeniedPermanently():Boolean{
        return asked(Manifest.permission.GET_ACCOUNTS) && EasyPermissions.somePermissionPermanentlyDenied(requireActivity(), mutableListOf(Manifest.permission.GET_ACCOUNTS))
    }

    private var prefAccounts: SwitchPreferenceCompat? = null
    private fun setupPermissionsAccounts() {
        prefAccounts = findPreference("perm_contact")

        (permissionAccountsOk()).apply {
            prefAccounts?.isVisible = !this
            prefAccounts?.isChecked = this
        }

        prefAccounts?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            if (prefAccounts?.isChecked ?: true) {
                // Same flow as storage, with GET_ACCOUNTS under code 859.
                if (permissionAccountsDeniedPermanently()) {
                    showPermissionsAndroid(859)
                } else {
                    EasyPermissions.requestPermissions(
                            this, getString(R.string.perm_summary_contact), 859, Manifest.permission.GET_ACCOUNTS
                    )
                }
            }
            true
        }
    }

    /**
     * Reached from EasyPermissions after a runtime dialog, or from delegateToEasyPermission after
     * a settings screen; the toast is shown on every call, whatever the code.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        when (requestCode) {
            1059 -> prefLocation?.isChecked = false
            659 -> prefCamera?.isChecked = false
            859 -> prefAccounts?.isChecked = false
            759 -> prefStorage?.isChecked = false
        }

        toast(getString(R.string.permissao_negada))
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {

        when (requestCode) {
            1059 -> prefLocation?.isChecked = true
            // A camera grant is not enough: without the overlay the switch is unchecked and the
            // overlay screen opened, and onResume decides the final state.
            659 -> {
                if (permissionOverlayOK()) {
                    prefCamera?.isChecked = true
                } else {
                    prefCamera?.isChecked = false
                    requestPermissionOverlay()
                }
            }
            859 -> prefAccounts?.isChecked = true
            759 -> prefStorage?.isChecked = true
        }
    }

    //---------------------------------------------
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every permission in this request is marked as asked, granted or not; that flag is what
        // the DeniedPermanently helpers read through asked.
        permissions.forEach { setPrefs(this, "asked_$it", true) }
        /*
        * Se o usuário já rejeitou
        * Event if person deny permanently, when you try request permissions again
        * system call of onPermissionsDenied
        * Creating special code for manual handling
        */
        when (requestCode) {
            // Location is resolved by hand: if it is still not held and permanently denied, the
            // app settings dialog opens; otherwise delegateToEasyPermission picks granted or
            // denied from the current state. EasyPermissions never handles 1059 here.
            1059 -> {
                if (!permissionLocationOk() && permissionLocationDeniedPermanently()) {
                    showPermissionsAndroid(requestCode)
                } else {
                    delegateToEasyPermission(requestCode, *requireContext().permsLocations())
                }
            }
            else -> EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        }
    }

    /**
     * Precedence groups this as (API 23 or later and canDrawOverlays) or below API 23, so older
     * devices always count as granted; on API 22, for example, it returns true without calling
     * canDrawOverlays.
     */
    private fun permissionOverlayOK():Boolean{
        return (Build.VERSION.SDK_INT >= 23 &&
                Settings.canDrawOverlays(activity) || Build.VERSION.SDK_INT < 23)
    }
    //_______________________________________________________
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For 1059, 659, 859 and 759, which come back from the app settings dialog, resultCode is
        // ignored; each re-checks what is held now and calls the granted or denied callback.
        when (requestCode) {


            1059 -> delegateToEasyPermission(requestCode, *Permissions.permsLocations(requireContext()))
            // RESULT_OK from the activation screen means the user accepted the admin.
            559 -> prefAdmin?.isChecked = resultCode == Activity.RESULT_OK
            659 -> delegateToEasyPermission(requestCode, Manifest.permission.CAMERA)
            859 -> delegateToEasyPermission(requestCode, Manifest.permission.GET_ACCOUNTS)
            759 -> delegateToEasyPermission(requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE)

            1159 -> {
                // Below API 23 the switch is hidden and no request is sent, so the else branch
                // only marks it checked.
                if (Build.VERSION.SDK_INT >= 23) {
                    prefBattery?.isChecked = powerManager.isIgnoringBatteryOptimizations(requireContext().packageName)
                } else {
                    prefBattery?.isChecked = true
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    //-----------------------------------------
    private fun showPermissionsAndroid(requestCode: Int) {
        // The request code passed here is the one onActivityResult receives when the user returns
        // from app settings, which re-checks that permission's switch.
        AppSettingsDialog.Builder(this)
                .setRequestCode(requestCode)
                .setTitle(getString(R.string.permissao_requerida))
                .setRationale(getString(R.string.app_nao_vai_funcionar_sem_permissoes))
                .build().show()
    }

    //--------------------------------------------
    // A permission never asked for has no rationale due either, so it counts as permanently denied
    // only once the system has answered a request for it.
    private fun asked(vararg perms: String) = perms.all { getPrefs().getBoolean("asked_$it", false) }

    //--------------------------------------------
    private fun delegateToEasyPermission(requestCode: Int, vararg strings: String) {
        // Does not use EasyPermissions' result handling: it reads the current grant state, needs
        // every listed permission held to count as granted, and calls this fragment's own callback
        // with the same code.
        when {
            EasyPermissions.hasPermissions(requireContext(), *strings) ->
                onPermissionsGranted(requestCode, strings.toMutableList())
            else ->
                onPermissionsDenied(requestCode, strings.toMutableList())
        }
    }
}
