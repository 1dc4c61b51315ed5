/*
 * Builds one ViewPager page per Subscribe card, showing the plan's title, a monthly/annual toggle,
 * the price taken from Play Billing ProductDetails, a list of features, and a subscribe or manage
 * button. Cards are queued with addCardItem, and the pager then calls instantiateItem and
 * destroyItem, which keep a per-position CardView list up to date for getCardViewAt. bind works
 * out whether the card shows as owned, for sale or free. updatePriceByPlan then reads the toggle's
 * position to pick the monthly or annual product, and updatePrice splits its formatted price into
 * symbol, whole part and cents. Each later toggle change runs the price update again.
 */
package br.com.galdavio.guardian.subscribe

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.helper.RemoteConfig
import br.com.galdavio.guardian.model.PlanSubscribe
import br.com.galdavio.guardian.model.Subscribe
import br.com.galdavio.guardian.model.TypeSubcribe
import br.com.galdavio.guardian.utils.Utils

import com.android.billingclient.api.ProductDetails
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch
import com.llollox.androidtoggleswitch.widgets.ToggleSwitchButton

import java.util.Currency

/**
 * subscriptions may be null or lack a plan's product ids; the price views are then left as the
 * layout defines them.
 */
class CardPagerAdapter(val context: Context, val subscriptions: List<ProductDetails>?) : PagerAdapter(), CardAdapterInterface {

    /**
     * mData and mViews are parallel lists, and addCardItem keeps them the same length; a null slot
     * in mViews means that page is not currently instantiated.
     */
    private val mData: MutableList<Subscribe>
    private val mViews: MutableList<CardView?>
    /**
     * Stays 0 until the first card is inflated, then holds that card's elevation for every later
     * card.
     */
    private var mBaseElevation: Float = 0f

    init {
        mData = ArrayList()
        mViews = ArrayList()
    }


    /**
     * The null slot reserves the index that instantiateItem fills for this item's position.
     */
    fun addCardItem(item: Subscribe) {
        mViews.add(null)
        mData.add(item)
    }

    override fun getBaseElevation(): Float {
        return mBaseElevation
    }

    /**
     * Returns null for a page that is not currently built.
     */
    override fun getCardViewAt(position: Int): CardView? {
        return mViews[position]
    }

    override fun getCount(): Int {
        return mData.size
    }

    /**
     * instantiateItem returns the root view itself as the page key, so an identity check is
     * enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context)
            .inflate(R.layout.adapter_subscribe, container, false)

        // The view was inflated without attaching, so it is added to the pager here.
        container.addView(view)
        val item = mData[position]

        bind(item, view)
        val cardView = view.findViewById<CardView>(R.id.cardView)

        // Captured only once, so every card's maximum uses the first card's elevation; a base of
        // 2f gives a maximum of 16f.
        if (mBaseElevation == 0f) {
            mBaseElevation = cardView.cardElevation
        }

        cardView.maxCardElevation = mBaseElevation * 8
        mViews[position] = cardView
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
        // Clearing the slot keeps getCardViewAt from handing out a card that has been removed.
        mViews[position] = null
    }

    /**
     * Order matters: the toggle is configured first, which sets its default position; the
     * purchased branch may then move it; the FREE block overrides text and listener; and only then
     * does updatePriceByPlan read the final toggle position.
     */
    private fun bind(item: Subscribe, view: View) {

        val txtTitle: TextView = view.findViewById(R.id.txtTitle)
        val txtSubTitle: TextView = view.findViewById(R.id.txtSubTitle)
        val txtMoeda: TextView = view.findViewById(R.id.txtMoeda)
        val txtPlano: TextView = view.findViewById(R.id.txtPlano)
        val txtValor: TextView = view.findViewById(R.id.txtValor)
        val txtValorCents: TextView = view.findViewById(R.id.txtValorCents)
        val frameLayoutTitle: View = view.findViewById(R.id.frameLayoutTitle)
        val btnAssinar: Button = view.findViewById(R.id.btnAssinar)
        val togglePlano: ToggleSwitch = view.findViewById(R.id.togglePlano)
        val txtValorCobrado: TextView = view.findViewById(R.id.txtValorCobrado)
        val txtPriceDePor: TextView = view.findViewById(R.id.txtPriceDePor)
        val txtPriceDe: TextView = view.findViewById(R.id.txtPriceDe)
        // Adds the strike-through flag while keeping the view's existing paint flags.
        txtPriceDe.paintFlags = txtPriceDe.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

        //config
        configTooglePlano(togglePlano, item, txtValor, txtValorCents, txtMoeda, txtPlano, txtPriceDe, txtPriceDePor)
        txtTitle.text = item.plan.description

        //inicial
        if (itemPurchased(item) { productPurchased, typeSubcribe ->

                if (typeSubcribe == TypeSubcribe.ANUAL) {
                    // An owned annual plan moves the toggle to position 1 and an owned monthly
                    // plan to 0, so the price matches the owned period.
                    txtSubTitle.text = context.getString(R.string.assinatura_anual_adquirida)
                    togglePlano.checkedPosition = 1
                } else if (typeSubcribe == TypeSubcribe.MENSAL) {
                    togglePlano.checkedPosition = 0
                    txtSubTitle.text = context.getString(R.string.assinatura_mensal_adquirida)
                }
                // For owned plans the button opens subscription management for the matched product
                // id.
                btnAssinar.setOnClickListener {
                    Utils.goToManagerSubscriptions(context, productPurchased)
                }

            }) {
            // Owned cards hide all pricing and the toggle, leaving only the subtitle and the
            // manage button.
            txtMoeda.visibility = View.GONE
            txtPlano.visibility = View.GONE
            txtValor.visibility = View.GONE
            txtValorCents.visibility = View.GONE
            togglePlano.visibility = View.GONE
            txtSubTitle.visibility = View.VISIBLE
            txtValorCobrado.visibility = View.GONE
            txtPriceDe.visibility = View.GONE
            txtPriceDePor.visibility = View.GONE
            btnAssinar.text = context.getString(R.string.gerenciar_assinatura)
        } else {
            btnAssinar.text = context.getString(R.string.assinar)
            txtSubTitle.visibility = View.GONE

            // Only the PLUS plan gets a subtitle in the for-sale state.
            if (item.plan == PlanSubscribe.PLUS) {
                txtSubTitle.text = context.getString(R.string.assinatura_mais_procurada)
                txtSubTitle.visibility = View.VISIBLE
            }

            // The toggle is read at click time, so position 0 subscribes monthly and any other
            // position subscribes annually.
            btnAssinar.setOnClickListener {
                if (togglePlano.checkedPosition == 0) {
                    item.onClickSubscribe.invoke(item.plan, TypeSubcribe.MENSAL)
                } else {
                    item.onClickSubscribe.invoke(item.plan, TypeSubcribe.ANUAL)
                }
            }
        }

        // Runs after both branches, so a FREE card always ends with the free label and a NONE
        // click, whatever its purchase state.
        if (item.plan == PlanSubscribe.FREE) {
            txtPlano.visibility = View.GONE
            txtValorCobrado.visibility = View.GONE
            txtPriceDe.visibility = View.GONE
            txtPriceDePor.visibility = View.GONE
            togglePlano.visibility = View.GONE
            btnAssinar.text = context.getString(R.string.entrar_com_versao_gratuita)
            txtSubTitle.text = item.skuDetails.description
            btnAssinar.setOnClickListener {
                item.onClickSubscribe.invoke(item.plan, TypeSubcribe.NONE)
            }
        }
        //fim configuração estados

        updatePriceByPlan(togglePlano, item, txtValor, txtValorCents, txtMoeda, txtPlano, txtPriceDe, txtPriceDePor)

        // Each card gets its own feature list adapter built from the same item.
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.adapter = SubscriberAdapter(context, item)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // Amounts, button text and the header all take the plan's color resource.
        txtMoeda.setTextColor(context.resources.getColor(item.plan.color))
        txtPlano.setTextColor(context.resources.getColor(item.plan.color))
        txtValor.setTextColor(context.resources.getColor(item.plan.color))
        txtValorCents.setTextColor(context.resources.getColor(item.plan.color))
        btnAssinar.setTextColor(context.resources.getColor(item.plan.color))
        frameLayoutTitle.setBackgroundColor(context.resources.getColor(item.plan.color))
    }

    /**
     * The view and default position are set before the listener is registered, and every later
     * toggle change refreshes the price views.
     */
    private fun configTooglePlano(togglePlano: ToggleSwitch, item: Subscribe, txtValue: TextView, txtValueCents: TextView, txtCurrency: TextView, txtPlan: TextView, txtPriceDe: TextView, txtPriceDePor: TextView) {
        setViewTooglePlano(togglePlano, item)

        togglePlano.setOnChangeListener(object : ToggleSwitch.OnChangeListener {
            override fun onToggleSwitchChanged(position: Int) {
                updatePriceByPlan(togglePlano, item, txtValue, txtValueCents, txtCurrency, txtPlan, txtPriceDe, txtPriceDePor)
            }
        })

    }

    /**
     * Position 0 looks up plan.productId and any other position plan.productIdAnual; when there is
     * no match, nothing is updated.
     */
    private fun updatePriceByPlan(togglePlano: ToggleSwitch, item: Subscribe, txtValue: TextView, txtValueCents: TextView, txtCurrency: TextView, txtPlan: TextView, txtPriceDe: TextView, txtPriceDePor: TextView) {
        val productDetails = if (togglePlano.checkedPosition == 0) {
            subscriptions?.firstOrNull {
                it.productId == item.plan.productId
            }
        } else {
            subscriptions?.firstOrNull {
                it.productId == item.plan.productIdAnual
            }
        }

        productDetails?.let {
            // Only the first offer's first pricing phase is shown, so the product is expected to
            // carry at least one of each.
            val pricingPhase = productDetails.subscriptionOfferDetails!![0].pricingPhases?.pricingPhaseList!![0]
            val price = pricingPhase.formattedPrice
            val priceCurrencyCode = pricingPhase.priceCurrencyCode
            val subscriptionPeriod = pricingPhase.billingPeriod
            updatePrice(price, priceCurrencyCode, subscriptionPeriod, txtValue, txtValueCents, txtCurrency, txtPlan, txtPriceDe, txtPriceDePor)
        }

    }

    /**
     * Checks item.purchased first, then the annual id, then the monthly id, and calls callBack at
     * most once with the first match. For example, not purchased, annual not owned and monthly
     * owned gives callBack(productId, MENSAL) and returns true.
     */
    private fun itemPurchased(item: Subscribe, callBack: (String, TypeSubcribe) -> Unit): Boolean {
        var hasPurchased = item.purchased

        if (hasPurchased) {
            // An item flagged as purchased reports its own skuDetails id and the plan's
            // typeSubcribe.
            callBack.invoke(item.skuDetails.productId, item.plan.typeSubcribe)
        } else {
            hasPurchased = Utils.hasPurchased(context, item.plan.productIdAnual)

            if (hasPurchased) {
                callBack.invoke(item.plan.productIdAnual, TypeSubcribe.ANUAL)
            }
        }

        // The monthly id is checked only when neither earlier check matched.
        if (!hasPurchased) {
            hasPurchased = Utils.hasPurchased(context, item.plan.productId)

            if (hasPurchased) {
                callBack.invoke(item.plan.productId, TypeSubcribe.MENSAL)
            }
        }

        return hasPurchased
    }

    private fun updatePrice(price: String, priceCurrencyCode: String, subscriptionPeriod: String, txtValue: TextView, txtValueCents: TextView, txtCurrency: TextView, txtPlan: TextView, txtPriceDe: TextView, txtPriceDePor: TextView) {
        val currency = getCurrencyCodeSymbol(priceCurrencyCode)
        txtCurrency.text = currency
        // Billing periods use ISO 8601 durations: P1M maps to the per-month text, P1Y to the
        // per-year text, and any other period is shown raw.
        txtPlan.text = if (subscriptionPeriod == "P1M") {
            context.getString(R.string.por_mes)
        } else if (subscriptionPeriod == "P1Y") {
            context.getString(R.string.por_ano)
        } else {
            subscriptionPeriod
        }

        txtPriceDe.visibility = View.GONE
        txtPriceDePor.visibility = View.GONE

        // A comma anywhere in the formatted price marks it as the decimal separator; otherwise a
        // dot is used.
        val decimal = if (price.contains(",")) "," else "."
        // Removing the symbol leaves the number, so "R$19,90" with symbol "R$" becomes "19,90".
        val value = price.replace(currency, "")

        // Only an exact "0" counts as free and hides the amount, symbol and period.
        if (value == "0") {
            txtValue.visibility = View.GONE
            txtValueCents.visibility = View.GONE
            txtCurrency.visibility = View.GONE
            txtPlan.visibility = View.GONE
            txtPriceDe.visibility = View.GONE
            txtPriceDePor.visibility = View.GONE

        } else {
            // For "19,90", index 2 gives "19" and "90". Without a separator, indexOf returns -1
            // and substring throws, so the handler shows the whole value, such as "20", with no
            // cents.
            try {
                val index = value.indexOf(decimal)
                txtValue.text = value.substring(0, index).replace(currency, "")

                val cents = value.substring(index + 1)
                txtValueCents.text = cents
            } catch (e: Exception) {
                txtValue.text = value
                txtValueCents.visibility = View.GONE

            }
        }
    }

    /**
     * Uses java.util.Currency for the symbol in the default locale; the fixed mapping is used only
     * when an Error is thrown.
     */
    private fun getCurrencyCodeSymbol(priceCurrencyCode: String): String {
        return try {
            Currency.getInstance(priceCurrencyCode).symbol
        } catch (e: Error) {
            if (priceCurrencyCode == "BRL") {
                "R$"
            } else if (priceCurrencyCode == "EUR") {
                "€"
            } else if (priceCurrencyCode == "MOP") {
                "MOP$"
            } else {
                "$"
            }
        }
    }


    /**
     * Builds two toggle buttons from toogle_view. The plan-colored decorator draws white text on
     * the plan's color and the other two draw grey, and in all three, position 0 is labeled
     * monthly and 1 annual, which matches the 0/1 checks in bind and updatePriceByPlan.
     */
    private fun setViewTooglePlano(togglePlano: ToggleSwitch, item: Subscribe) {

        togglePlano.setView(R.layout.toogle_view, 2, object : ToggleSwitchButton.ToggleSwitchButtonDecorator {
            override fun decorate(toggleSwitchButton: ToggleSwitchButton, view: View, position: Int) {
                val textView = view.findViewById<TextView>(R.id.text_view)
                textView.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray))

                val string = if (position == 0) R.string.mensal else R.string.anual
                textView.text = context.getString(string)
                textView.setBackgroundColor(ContextCompat.getColor(context, R.color.md_grey_200))
            }
        }, object : ToggleSwitchButton.ViewDecorator {
            override fun decorate(view: View, position: Int) {
                val textView = view.findViewById<TextView>(R.id.text_view)
                textView.setTextColor(ContextCompat.getColor(context, android.R.color.white))

                val string = if (position == 0) R.string.mensal else R.string.anual
                textView.text = context.getString(string)
                textView.setBackgroundColor(ContextCompat.getColor(context, item.plan.color))
            }
        }, object : ToggleSwitchButton.ViewDecorator {
            override fun decorate(view: View, position: Int) {
                val textView = view.findViewById<TextView>(R.id.text_view)
                textView.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray))

                val string = if (position == 0) R.string.mensal else R.string.anual
                textView.text = context.getString(string)
                textView.setBackgroundColor(ContextCompat.getColor(context, R.color.md_grey_200))
            }
        })

        // A remote config flag chooses whether cards open with annual (1) or monthly (0) selected.
        if (RemoteConfig.getBoolean(RemoteConfig.KEY.INIT_SHOWING_SELECTION_YEAR)) {
            togglePlano.checkedPosition = 1
        } else {
            togglePlano.checkedPosition = 0
        }

    }

}
