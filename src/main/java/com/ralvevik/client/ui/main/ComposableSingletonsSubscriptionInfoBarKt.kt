/*
 * Holds one shared composable lambda that renders the platform's localized cancel string as a
 * button label in a subscription info bar; its RowScope parameter, the receiver button content
 * gets, is ignored.
 */
package com.ralvevik.client.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

/**
 * The suppression covers the cast to Function3<RowScope, Composer, Int, Unit>, the shape of a
 * row-scoped content lambda.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$SubscriptionInfoBarKt` {

	// <editor-fold defaultstate="collapsed" desc="cancelButtonText">
	internal val cancelButtonText: Function3<RowScope, Composer, Int, Unit> =
		composableLambdaInstance(
			2067272973,
			false
		) @Composable { _: RowScope ->
			Text(text = stringResource(android.R.string.cancel))
		} as Function3<RowScope, Composer, Int, Unit>
	// </editor-fold>

}
