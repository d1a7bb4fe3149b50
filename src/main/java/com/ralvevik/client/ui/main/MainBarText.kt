/*
 * Pairs the title and subtitle text shown in the main bar.
 */
package com.ralvevik.client.ui.main

internal data class MainBarText(val title: String, val subtitle: String)
