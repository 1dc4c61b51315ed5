package br.com.galdavio.guardian.subscribe

import androidx.cardview.widget.CardView

interface CardAdapterInterface {
    fun getBaseElevation(): Float

    fun getCardViewAt(position: Int): CardView?
}
