/*
 * Collects a flow of strings and shows each value as a long Android toast through the given
 * context.
 */
package ru.talnetix.camera.ui.camera

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

internal class ToastMessageCollector(
    private val context: Context,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toast.makeText(context, value, Toast.LENGTH_LONG).show()
    }
}
