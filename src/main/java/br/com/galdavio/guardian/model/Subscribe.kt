package br.com.galdavio.guardian.model

/**
 * purchased is mutable and starts false, so it can change after the item is built.
 */
data class Subscribe (
    val plan: PlanSubscribe,
    val skuDetails: ProductDetailsFake,
    val features: List<FeaturePlan>,
    var purchased: Boolean = false,
    val onClickSubscribe: (plan: PlanSubscribe,  type:TypeSubcribe) -> Unit
)
