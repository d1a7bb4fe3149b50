package com.ralvevik.client.ui.compose

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvevik.client.R

// This file must not hold composable lambdas that capture nothing: the compiler would name their
// holder ComposableSingletons$DialogKt, which is taken. Such lambdas come from that object.

/** Asks before a delete. Confirming only calls [onConfirm]; the caller closes the dialog. */
@Composable
fun DeleteConfirmDialog(message: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val confirmText = stringResource(R.string.action_ok)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss, content = `ComposableSingletons$DialogKt`.cancelButtonText) },
        icon = `ComposableSingletons$DialogKt`.deleteIcon,
        text = { Text(message) },
    )
}

@Composable
fun QRCodeDialog(bitmap: Bitmap, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = `ComposableSingletons$DialogKt`.closeButtonText) },
        text = { Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth()) },
    )
}

/** Lists [items] by their [labeler] text; tapping one calls [onSelect] with it. */
@Composable
fun <T> SelectListDialog(
    items: List<T>,
    labeler: @Composable (T) -> String,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = `ComposableSingletons$DialogKt`.emptyConfirmButton,
        dismissButton = { TextButton(onClick = onDismiss, content = `ComposableSingletons$DialogKt`.cancelButtonText) },
        text = {
            Column {
                items.forEach { item ->
                    Text(
                        labeler(item),
                        Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(item) }
                            .padding(vertical = 12.dp),
                    )
                }
            }
        },
    )
}
