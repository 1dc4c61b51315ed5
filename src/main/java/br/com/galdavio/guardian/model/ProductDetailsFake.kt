package br.com.galdavio.guardian.model

/**
 * Holds every product field, price included, as a plain string.
 */
class ProductDetailsFake(
    val title: String,
    val description: String,
    val productId: String,
    val type: String,
    val price_currency_code: String,
    val price: String,
    val subscriptionPeriod: String
) {
}
