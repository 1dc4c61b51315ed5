package br.com.galdavio.guardian.activity

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.model.FeaturePlan
import br.com.galdavio.guardian.model.PlanSubscribe
import br.com.galdavio.guardian.model.PlanSubscribe.BASIC
import br.com.galdavio.guardian.model.PlanSubscribe.FREE
import br.com.galdavio.guardian.model.PlanSubscribe.PLUS
import br.com.galdavio.guardian.model.ProductDetailsFake
import br.com.galdavio.guardian.model.Subscribe
import br.com.galdavio.guardian.model.TypeSubcribe
import br.com.galdavio.guardian.subscribe.CardPagerAdapter
import br.com.galdavio.guardian.utils.AdsUtils
import br.com.galdavio.guardian.utils.Utils
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * The plans screen: one card per plan. Prices and owned plans come from the billing client; while
 * the store does not answer, the cards keep their layout's texts.
 */
class SubscribeActivity : AppCompatActivity(), BillingClientStateListener, ProductDetailsResponseListener,
    PurchasesResponseListener, PurchasesUpdatedListener {

    private lateinit var billingClient: BillingClient
    private var products: List<ProductDetails>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscribe)
        showCards()
        AdsUtils.loadAdsIntersticial(this)
        billingClient = BillingClient.newBuilder(this).setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        billingClient.startConnection(this)
    }

    override fun onDestroy() {
        billingClient.endConnection()
        super.onDestroy()
    }

    private fun showCards() {
        val features = listOf(
            FeaturePlan(R.drawable.ic_feature_alarm, getString(R.string.feature_alarme_pin), listOf(FREE, BASIC, PLUS)),
            FeaturePlan(R.drawable.ic_feature_permissions, getString(R.string.feature_permissoes), listOf(FREE, BASIC, PLUS)),
            FeaturePlan(R.drawable.ic_feature_no_ads, getString(R.string.feature_sem_anuncios), listOf(BASIC, PLUS)),
            FeaturePlan(R.drawable.ic_feature_photo, getString(R.string.feature_foto_intruso), listOf(PLUS)),
            FeaturePlan(R.drawable.ic_feature_email, getString(R.string.feature_email), listOf(PLUS)),
            FeaturePlan(R.drawable.ic_feature_whatsapp, getString(R.string.feature_whatsapp), listOf(PLUS)))
        val descriptions = mapOf(FREE to R.string.plano_free_descricao, BASIC to R.string.plano_basic_descricao,
            PLUS to R.string.plano_plus_descricao)
        val adapter = CardPagerAdapter(this, products)
        for (plan in listOf(FREE, BASIC, PLUS)) {
            val details = ProductDetailsFake(plan.description, getString(descriptions.getValue(plan)),
                plan.productId, ProductType.SUBS, "", "", "")
            adapter.addCardItem(Subscribe(plan, details, features) { p, type -> onClickSubscribe(p, type) })
        }
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
    }

    private fun onClickSubscribe(plan: PlanSubscribe, type: TypeSubcribe) {
        if (plan == FREE) {
            AdsUtils.showIntersticial { finish() }
            return
        }
        val productId = if (type == TypeSubcribe.ANUAL) plan.productIdAnual else plan.productId
        val product = products?.firstOrNull { it.productId == productId }
        if (product == null) {
            Toast.makeText(this, R.string.loja_indisponivel, Toast.LENGTH_SHORT).show()
            return
        }
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product)
            .setOfferToken(product.subscriptionOfferDetails!![0].offerToken).build()
        billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params)).build())
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        if (result.responseCode != BillingResponseCode.OK) return
        val ids = PlanSubscribe.values().flatMap { listOf(it.productId, it.productIdAnual) }.distinct()
        val query = QueryProductDetailsParams.newBuilder().setProductList(ids.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(ProductType.SUBS).build()
        }).build()
        billingClient.queryProductDetailsAsync(query, this)
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS).build(), this)
    }

    override fun onProductDetailsResponse(result: BillingResult, details: MutableList<ProductDetails>) {
        if (result.responseCode == BillingResponseCode.OK) runOnUiThread {
            products = details
            showCards()
        }
    }

    override fun onQueryPurchasesResponse(result: BillingResult, purchases: MutableList<Purchase>) {
        if (result.responseCode == BillingResponseCode.OK) savePurchases(purchases, true)
    }

    override fun onBillingServiceDisconnected() {}

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode == BillingResponseCode.OK && purchases != null) savePurchases(purchases, false)
    }

    /** Records the purchased (not pending) products and acknowledges those not yet acknowledged. */
    private fun savePurchases(purchases: List<Purchase>, replace: Boolean) {
        val owned = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        Utils.savePurchases(this, owned.flatMap { it.products }, replace)
        for (purchase in owned.filter { !it.isAcknowledged }) {
            billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) {}
        }
        runOnUiThread { showCards() }
    }
}
