package com.ralvevik.client.ui.server

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.ralvevik.client.R
import com.ralvevik.client.enums.NetworkType
import com.ralvevik.client.ui.compose.FormDropdownField
import com.ralvevik.client.ui.compose.FormTextField

// Item content of the ServerScreen lazy list: the dropdown and text fields
// for the lab settings.
@Composable
private fun LazyItemScope.labFlowField(
    options: List<String>,
    state: MutableState<String>
) {
    // The chosen option is written straight into the caller's state with no check. The caller must
    // pass options that hold the current value.
    FormDropdownField(
        label = stringResource(R.string.server_lab_flow),
        value = state.value,
        options = options,
        onValueChange = { state.value = it }
    )
}

@Composable
private fun LazyItemScope.labSecurityField(
        options: List<String>,
        state:MutableState<String>
) {
    FormDropdownField(
        label = stringResource(R.string.server_lab_security),
        value = state.value,
        options = options,
        onValueChange = { state.value = it },
    )
}

/**
 * Shows the same label as labSecurityField. Only the options and state passed in tell the two
 * apart.
 */
@Composable
private fun LazyItemScope.labSecurityRepeatField(
        options: List<String>,
        state:MutableState<String>
) {
    FormDropdownField(
        label = stringResource(R.string.server_lab_security),
        value = state.value,
        options = options,
        onValueChange = { state.value = it }
    )
}

@Composable
private fun LazyItemScope.labNetworkField(
    options: List<String>,
    state:MutableState<String>
) {
    FormDropdownField(
        label = stringResource(R.string.server_lab_network),
        value = state.value,
        options = options,
        onValueChange = { state.value = it }
    )
}

// The label depends on the selected network type.
@Composable
private fun LazyItemScope.labModeField(
    options: List<String>,
    state:MutableState<String>,
    networkState:MutableState<String>
) {
    // Reading networkState.value here makes the label recompose when the network type changes.
    // GRPC and XHTTP get their own labels, and any other value, including an unknown one, falls
    // back to the head-type label.
    val modeLabel = when (networkState.value) {
        NetworkType.GRPC.type -> R.string.server_lab_mode_type
        NetworkType.XHTTP.type -> R.string.server_lab_xhttp_mode
        else -> R.string.server_lab_head_type
    }

    FormDropdownField(
        label = stringResource(modeLabel),
        value = state.value,
        options = options,
        onValueChange = { state.value = it }
    )
}

@Composable
private fun LazyItemScope.labRequestHostField(
    state:MutableState<String>,
    networkState:MutableState<String>
) {
    // TCP, HTTP_UPGRADE, XHTTP and H2 share one host label. Any type not listed here, such as KCP,
    // gets the fallback label.
    val requestHostLabel = when (networkState.value) {
        NetworkType.TCP.type,
        NetworkType.HTTP_UPGRADE.type,
        NetworkType.XHTTP.type,
        NetworkType.H2.type -> R.string.server_lab_request_host_http

        NetworkType.WS.type -> R.string.server_lab_request_host_ws
        NetworkType.GRPC.type -> R.string.server_lab_request_host_grpc
        else -> R.string.server_lab_request_host6
    }

    // Free text is stored exactly as typed, with no trimming.
    FormTextField(
        label = stringResource(requestHostLabel),
        value = state.value,
        onValueChange = { state.value = it }
    )
}

@Composable
private fun LazyItemScope.labPathField(
    state:MutableState<String>,
    networkState:MutableState<String>
) {
    // Each listed transport gets its own path label, and any unlisted type gets the generic one.
    val pathLabel = when (networkState.value) {
        NetworkType.KCP.type -> R.string.server_lab_path_kcp
        NetworkType.WS.type -> R.string.server_lab_path_ws
        NetworkType.HTTP_UPGRADE.type -> R.string.server_lab_path_httpupgrade
        NetworkType.XHTTP.type -> R.string.server_lab_path_xhttp
        NetworkType.H2.type -> R.string.server_lab_path_h2
        NetworkType.GRPC.type -> R.string.server_lab_path_grpc
        else -> R.string.server_lab_path
    }

    FormTextField(
        label = stringResource(pathLabel),
        value = state.value,
        onValueChange = { state.value = it }
    )
}

@Composable
private fun LazyItemScope.labBrowserDialerField(
        options: List<String>,
        state:MutableState<String>
) {
    FormDropdownField(
        label = stringResource(R.string.server_lab_browser_dialer),
        value = state.value,
        options = options,
        onValueChange = { state.value = it }
    )
}

@Composable
private fun LazyItemScope.labStreamSecurityField(
        options: List<String>,
        state:MutableState<String>
){
    FormDropdownField(
        label = stringResource(R.string.server_lab_stream_security),
        value = state.value,
        options = options,
        onValueChange = { state.value = it }
    )
}
