package com.ralvevik.client.extension

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import com.ralvevik.client.enums.EConfigType

fun Context.toast(@StringRes message: Int) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Context.toast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Context.toastSuccess(@StringRes message: Int) = toast(message)

fun Context.toastError(@StringRes message: Int) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

fun String.nullIfBlank(): String? = ifBlank { null }

/** The number in this text, or 0 when it holds none. */
fun String.toLongEx(): Long = trim().toLongOrNull() ?: 0L

/** Types whose profile refers to other profiles instead of one server. */
fun isComplexType(type: EConfigType): Boolean =
    type == EConfigType.CUSTOM || type == EConfigType.POLICYGROUP || type == EConfigType.PROXYCHAIN
