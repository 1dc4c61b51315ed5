package br.com.galdavio.guardian.activity

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.*
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.model.PlanSubscribe.BASIC
import br.com.galdavio.guardian.model.PlanSubscribe.PLUS
import br.com.galdavio.guardian.subscribe.CardPagerAdapter
import br.com.galdavio.guardian.utils.Utils
import com.android.billingclient.api.*
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*

/** The real client finds no Play store: open() puts in Store, a connected client that records requests. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class SubscribeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store()

    @Test
    fun plansEntryOpensThreeCardsWithFeatures() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (main.supportFragmentManager.fragments[0] as PreferenceFragmentCompat)
            .findPreference<Preference>("pref_plans")!!.performClick()
        val a = Robolectric.buildActivity(SubscribeActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        listOf("Free 110000 --", "Basic 111000 --", "Plus 111111 --").forEachIndexed { i, expected ->
            val card = card(a, i)
            val rows = card.findViewById<RecyclerView>(R.id.recycler_view)
            assertEquals(expected, text(card, R.id.txtTitle) + " " + (0 until rows.childCount).joinToString("") {
                if (rows.getChildAt(it).findViewById<View>(R.id.txtFeatureName).isEnabled) "1" else "0" } + " " + text(card, R.id.txtValor))
        }
        assertEquals(app.getString(R.string.plano_free_descricao), text(card(a, 0), R.id.txtSubTitle))
    }

    @Test
    fun connectionAsksProductsAndRecordsOwnedOnes() {
        val a = open()
        a.onBillingSetupFinished(ok)
        assertEquals(listOf("guardian_free", "guardian_basic_mensal", "guardian_basic_anual", "guardian_plus_mensal", "guardian_plus_anual"),
            (store.asked[0] as QueryProductDetailsParams).zza().map { (it as QueryProductDetailsParams.Product).zza() })
        a.onPurchasesUpdated(ok, mutableListOf(purchase(BASIC.productId)))
        assertTrue(Utils.hasPurchased(a, BASIC.productId))
        assertFalse(Utils.showAds)
        assertEquals("token", store.asked.last())
        assertEquals(app.getString(R.string.gerenciar_assinatura), text(card(a, 1), R.id.btnAssinar))
    }

    @Test
    fun subscribeLaunchesToggledProductOrManagesOwned() {
        var a = open()
        a.onProductDetailsResponse(ok, mutableListOf(product(BASIC.productIdAnual, "R$99,90", "P1Y")))
        val card = card(a, 1)
        tap(card)
        assertEquals(app.getString(R.string.loja_indisponivel), ShadowToast.getTextOfLatestToast())
        annual(card)
        tap(card)
        val flow = (store.asked[0] as BillingFlowParams).zzh()[0] as BillingFlowParams.ProductDetailsParams
        assertEquals(BASIC.productIdAnual + " first", flow.zza().productId + " " + flow.zzb())

        Utils.savePurchases(app, listOf(PLUS.productId), true)
        a = open()
        tap(card(a, 2))
        assertTrue(shadowOf(a).nextStartedActivity.dataString!!.endsWith("subscriptions?sku=guardian_plus_mensal&package=${app.packageName}"))
    }

    @Test
    fun freeShowsInterstitialThenCloses() {
        val a = open()
        assertFalse(ShadowLog.getLogsForTag("ADS-G").isEmpty())
        tap(card(a, 0))
        assertTrue(a.isFinishing)
    }

    @Test
    fun cardShowsPriceOfToggledPeriod() {
        val a = open()
        a.onProductDetailsResponse(ok, mutableListOf(product(BASIC.productId, "R$9,99", "P1M"), product(BASIC.productIdAnual, "R$99,90", "P1Y"),
            product(PLUS.productId, "R$12", "P3M")))
        val basic = card(a, 1)
        assertEquals("R$ 9 99 por mês", prices(basic))
        annual(basic)
        assertEquals("R$ 99 90 por ano", prices(basic))
        assertEquals("R$ 12 P3M", prices(card(a, 2)))
    }

    @Test
    fun onlyPurchasedRecordedAndQueryReplaces() {
        val a = open()
        Utils.savePurchases(app, listOf(BASIC.productId), true)
        a.onPurchasesUpdated(ok, mutableListOf(purchase(BASIC.productIdAnual, 4)))
        a.onQueryPurchasesResponse(ok, mutableListOf(purchase(BASIC.productIdAnual, 1, true)))
        assertEquals(listOf(false, true), listOf(BASIC.productId, BASIC.productIdAnual).map { Utils.hasPurchased(a, it) })
        assertTrue(store.asked.isEmpty())
        a.onQueryPurchasesResponse(ok, mutableListOf())
        assertTrue(Utils.showAds)
    }

    private fun open(): SubscribeActivity = Robolectric.buildActivity(SubscribeActivity::class.java).setup().get().also {
        SubscribeActivity::class.java.getDeclaredField("billingClient").apply { isAccessible = true }.set(it, store)
    }

    private fun card(a: Activity, i: Int): View {
        val pager = a.findViewById<ViewPager>(R.id.viewPager)
        pager.currentItem = i
        shadowOf(Looper.getMainLooper()).idle()
        return (pager.adapter as CardPagerAdapter).getCardViewAt(i)!!
    }

    private fun tap(card: View) = card.findViewById<View>(R.id.btnAssinar).performClick()
    private fun annual(card: View) = card.findViewById<ToggleSwitch>(R.id.togglePlano).getChildAt(1).performClick()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun prices(card: View) = listOf(R.id.txtMoeda, R.id.txtValor, R.id.txtValorCents, R.id.txtPlano)
        .filter { card.findViewById<View>(it).visibility == View.VISIBLE }.joinToString(" ") { text(card, it) }

    private fun product(id: String, price: String, period: String): ProductDetails =
        ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(
            """{"productId":"$id","type":"subs","subscriptionOfferDetails":[{"offerIdToken":"first","pricingPhases":[{"formattedPrice":
            "$price","priceCurrencyCode":"BRL","billingPeriod":"$period"}]},{"offerIdToken":"second","pricingPhases":[]}]}""")

    private fun purchase(id: String, state: Int = 1, acknowledged: Boolean = false) =
        Purchase("""{"productId":"$id","purchaseToken":"token","purchaseState":$state,"acknowledged":$acknowledged}""", "")
}

private val ok = BillingResult.newBuilder().build()

private class Store : BillingClient() {
    val asked = mutableListOf<Any>()
    override fun queryProductDetailsAsync(p: QueryProductDetailsParams, l: ProductDetailsResponseListener) { asked += p }
    override fun launchBillingFlow(a: Activity, p: BillingFlowParams) = ok.also { asked += p }
    override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) { asked += p.purchaseToken }
    override fun queryPurchasesAsync(p: QueryPurchasesParams, l: PurchasesResponseListener) {}
    override fun getConnectionState() = 2
    override fun isReady() = true
    override fun isFeatureSupported(f: String) = ok
    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = ok
    override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = ok
    override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = ok
    override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) {}
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) {}
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) {}
    override fun endConnection() {}
    override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) {}
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) {}
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) {}
    override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) {}
    override fun queryPurchaseHistoryAsync(t: String, l: PurchaseHistoryResponseListener) {}
    override fun queryPurchasesAsync(t: String, l: PurchasesResponseListener) {}
    override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) {}
    override fun startConnection(l: BillingClientStateListener) {}
}
