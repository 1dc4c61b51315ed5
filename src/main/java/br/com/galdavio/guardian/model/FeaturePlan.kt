package br.com.galdavio.guardian.model

/**
 * One feature row of the plans screen: shown enabled on the cards of the plans it lists.
 */
class FeaturePlan(val image: Int, val name: String, val plan: List<PlanSubscribe>)
