package br.com.galdavio.guardian.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import br.com.galdavio.guardian.extensions.getPrefs

object Utils {
    /** Where the plans screen records the products the billing client reports as owned. */
    const val KEY_PURCHASED_PRODUCTS = "PURCHASED_PRODUCTS"

    /** True while no plan is owned; the plans screen updates it from the billing client. */
    @JvmStatic
    var showAds = true
        private set

    @JvmStatic
    fun newApp(context: Context, app: String) {
        openStore(context, Uri.parse("market://details?id=$app"))
    }

    @JvmStatic
    fun hasPurchased(context: Context?, productId: String): Boolean =
        context?.getPrefs()?.getStringSet(KEY_PURCHASED_PRODUCTS, null)?.contains(productId) == true

    /** Records the owned products; with replace, the list stands for all that is owned. */
    fun savePurchases(context: Context, productIds: Collection<String>, replace: Boolean) {
        val owned = if (replace) productIds.toSet()
        else context.getPrefs().getStringSet(KEY_PURCHASED_PRODUCTS, emptySet())!! + productIds
        context.getPrefs().edit().putStringSet(KEY_PURCHASED_PRODUCTS, owned).apply()
        showAds = owned.isEmpty()
    }

    fun goToManagerSubscriptions(context: Context, productId: String) {
        openStore(context, Uri.parse(
            "https://play.google.com/store/account/subscriptions?sku=$productId&package=${context.packageName}"))
    }

    private fun openStore(context: Context, uri: Uri) =
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
