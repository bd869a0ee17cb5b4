/*
 * Thin top-level wrappers that each construct one platform object, read one property, or assign
 * one field through a single direct call. They keep no shared state, so callers may use them in
 * any order.
 */
package androidx.activity

import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.WindowManager
import android.view.inspector.InspectionCompanion
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.AppCompatToggleButton
import androidx.coordinatorlayout.widget.CoordinatorLayout

/**
 * Builds a new work item around the given intent on each call.
 */
fun createJobWorkItem(intent: Intent) = JobWorkItem(intent)

/**
 * Each of the nine tint-list getters below reads the same TextView property,
 * compoundDrawableTintList, from its own widget type, so all nine behave alike.
 */
fun getAutoCompleteTextViewTintList(view: AppCompatAutoCompleteTextView) = view.compoundDrawableTintList

fun getButtonTintList(button: AppCompatButton) = button.compoundDrawableTintList

fun getCheckBoxTintList(box: AppCompatCheckBox) = box.compoundDrawableTintList

fun getCheckedTextViewTintList(view: AppCompatCheckedTextView) = view.compoundDrawableTintList

fun getEditTextTintList(text: AppCompatEditText) = text.compoundDrawableTintList

fun getMultiAutoCompleteTextViewTintList(view: AppCompatMultiAutoCompleteTextView) =
    view.compoundDrawableTintList

fun getRadioButtonTintList(button: AppCompatRadioButton) = button.compoundDrawableTintList

fun getTextViewTintList(view: AppCompatTextView) = view.compoundDrawableTintList

fun getToggleButtonTintList(button: AppCompatToggleButton) = button.compoundDrawableTintList

/**
 * The same pattern applies to the mode paired with that tint list: nine getters, one per widget
 * type, each reading compoundDrawableTintMode directly.
 */
fun getAutoCompleteTextViewTintMode(view: AppCompatAutoCompleteTextView) = view.compoundDrawableTintMode

fun getButtonTintMode(button: AppCompatButton) = button.compoundDrawableTintMode

fun getCheckBoxTintMode(box: AppCompatCheckBox) = box.compoundDrawableTintMode

fun getCheckedTextViewTintMode(view: AppCompatCheckedTextView) = view.compoundDrawableTintMode

fun getEditTextTintMode(text: AppCompatEditText) = text.compoundDrawableTintMode

fun getMultiAutoCompleteTextViewTintMode(view: AppCompatMultiAutoCompleteTextView) =
    view.compoundDrawableTintMode

fun getRadioButtonTintMode(button: AppCompatRadioButton) = button.compoundDrawableTintMode

fun getTextViewTintMode(view: AppCompatTextView) = view.compoundDrawableTintMode

fun getToggleButtonTintMode(button: AppCompatToggleButton) = button.compoundDrawableTintMode

/**
 * Only constructs the exception; callers must throw it themselves for it to take effect.
 */
fun createUninitializedPropertyMapException() =
    InspectionCompanion.UninitializedPropertyMapException()

fun getDialogOnBackInvokedDispatcher(dialog: ComponentDialog) = dialog.onBackInvokedDispatcher

fun setColorMode(configuration: Configuration, colorMode: Int) {
    // Overwrites colorMode on the caller's Configuration in place and returns nothing, so every
    // holder of that same object sees the change.
    configuration.colorMode = colorMode
}

fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
    // Mutates the passed params in place rather than returning a new instance.
    params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
}

fun saveStyleableAttributeData(
    layout: CoordinatorLayout,
    context: Context,
    attrs: IntArray,
    set: AttributeSet?,
    array: TypedArray,
    defStyleAttr: Int,
    defStyleRes: Int,
) {
    // Forwards all six arguments unchanged and in the same order to the layout's own method,
    // adding no checks; set may be null.
    layout.saveAttributeDataForStyleable(context, attrs, set, array, defStyleAttr, defStyleRes)
}
