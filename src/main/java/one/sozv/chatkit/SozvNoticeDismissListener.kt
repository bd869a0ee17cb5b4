package one.sozv.chatkit

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/** Removes the notice's window view once its exit animation finishes. */
internal class DismissListener(private val remover: () -> Unit) : AnimatorListenerAdapter() {
  override fun onAnimationEnd(animation: Animator) { remover() }
  override fun onAnimationCancel(animation: Animator) { remover() }
}
