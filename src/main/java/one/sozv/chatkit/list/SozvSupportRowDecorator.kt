package one.sozv.chatkit.list

import android.view.View

/** Ajusta a linha de suporte depois do bind padrão. */
fun interface SozvSupportRowDecorator {
    fun decorate(row: View, support: SozvSupportRow)
}
