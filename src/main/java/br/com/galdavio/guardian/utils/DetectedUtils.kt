package br.com.galdavio.guardian.utils

import android.content.Context
import br.com.galdavio.guardian.R
import com.google.android.gms.location.DetectedActivity

object DetectedUtils {
    /** The name of a DetectedActivity type. */
    fun getActivityString(context: Context, type: Int): String = context.getString(
        when (type) {
            DetectedActivity.IN_VEHICLE -> R.string.atividade_em_veiculo
            DetectedActivity.ON_BICYCLE -> R.string.atividade_de_bicicleta
            DetectedActivity.ON_FOOT -> R.string.atividade_a_pe
            DetectedActivity.RUNNING -> R.string.atividade_correndo
            DetectedActivity.STILL -> R.string.atividade_parado
            DetectedActivity.TILTING -> R.string.atividade_inclinando
            DetectedActivity.WALKING -> R.string.atividade_andando
            else -> R.string.atividade_desconhecida
        }
    )
}
