package com.ralvevik.client.ui.server

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ralvevik.client.R
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.extension.toast
import com.ralvevik.client.ui.compose.FormDropdownField

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.serverFingerprintField(
    fingerPrint: MutableState<String>,
    fingerprints: List<String>,
) {
    FormDropdownField(
        stringResource(R.string.server_lab_stream_fingerprint),
        fingerPrint.value,
        fingerprints,
        { fingerPrint.value = it },
    )
}

@Composable
private fun LazyItemScope.serverAlpnField(
    alpn: MutableState<String>,
    alpnValues: List<String>,
) {
    FormDropdownField(
        stringResource(R.string.server_lab_stream_alpn),
        alpn.value,
        alpnValues,
        { alpn.value = it },
    )
}

@Composable
private fun LazyItemScope.serverConnectButton(
    address: MutableState<String>,
    context: Context,
    type: EConfigType,
    port: MutableState<String>,
    showQR: MutableState<String>,
    scope: CoroutineScope,
    connecting: MutableState<Boolean>,
    buildProfileItem: () -> ProfileItem,
) {
    Button(
        onClick = {
            if (address.value.isBlank()) {
                context.toast(R.string.server_lab_address)
                return@Button
            }
            // Hysteria2 may run without a fixed port
            if (type != EConfigType.HYSTERIA2 && (port.value.toIntOrNull() ?: 0) <= 0) {
                context.toast(R.string.server_lab_port)
                return@Button
            }
            val item = buildProfileItem()
            scope.launch {
                serverConnectTask(context, connecting, item, showQR)
            }
        },
        modifier = Modifier.padding(start = 16.dp),
        enabled = !connecting.value,
    ) {
        Text(stringResource(R.string.server_lab_connect))
    }
}

// Clears the flag first, then runs the callback.
private fun dismissThen(state: MutableState<Boolean>, action: () -> Unit) {
    state.value = false
    action()
}
