/*
 * Fills a card's feature list with one row per entry in the Subscribe's features list, each
 * showing an icon and a name. A row is enabled only when that feature's plan collection contains
 * the card's plan, so the row layout can style features the plan does not include differently.
 */
package br.com.galdavio.guardian.subscribe

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.model.FeaturePlan
import br.com.galdavio.guardian.model.Subscribe

class SubscriberAdapter(val context: Context, private val subscribe: Subscribe) : RecyclerView.Adapter<SubscriberAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriberAdapter.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.row_subscribe, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Adapter positions index features directly, which is why getItemCount returns
        // features.size.
        val feature = subscribe.features[position]
        holder.bindView(context, feature, subscribe)
    }

    override fun getItemCount(): Int {
        return subscribe.features.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindView(context: Context, feature: FeaturePlan, subscribe: Subscribe) {
            val imgFeature = itemView.findViewById<ImageView>(R.id.imgFeature)
            val txtFeatureName = itemView.findViewById<TextView>(R.id.txtFeatureName)

            imgFeature.setImageResource(feature.image)
            txtFeatureName.text = feature.name

            //color
            txtFeatureName.isEnabled = feature.plan.contains(subscribe.plan)
            // The icon follows the same check as the name, so both are enabled or disabled
            // together.
            imgFeature.isEnabled = feature.plan.contains(subscribe.plan)

        }
    }
}
