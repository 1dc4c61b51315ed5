package br.com.galdavio.guardian.model

import br.com.galdavio.guardian.R

/**
 * order defaults to 0 and need not be contiguous: PLUS uses 3. FREE reuses one id for both monthly
 * and annual, since it has no billing period.
 */
enum class PlanSubscribe (val description: String, val productId: String, val productIdAnual:String ,  val color: Int, val order :Int=0, val typeSubcribe: TypeSubcribe ) {
    FREE(
        description="Free",
        productId = "guardian_free",
        productIdAnual = "guardian_free",
        color =  R.color.colorPremium,
        order =  0,
        typeSubcribe = TypeSubcribe.NONE),
    BASIC(
        description="Basic",
        productId = "guardian_basic_mensal",
        productIdAnual = "guardian_basic_anual",
        color =  R.color.colorBasic,
        order =  1,
        typeSubcribe = TypeSubcribe.MENSAL),
    PLUS(
        description="Plus",
        productId= "guardian_plus_mensal",
        productIdAnual = "guardian_plus_anual",
        color =  R.color.colorPlus,
        order =  3,
        typeSubcribe = TypeSubcribe.MENSAL),
}
