/*
 * Holds shared composable lambdas for a top app bar: five icons (back, menu, search, add, more)
 * and a two-word title. Each is a field of a singleton object built with composableLambdaInstance,
 * so every caller shares one instance. Each icon reads its drawable and accessibility string at
 * composition time and takes its tint from LocalContentColor, so the surrounding bar decides its
 * color.
 */
package com.ralvevik.client.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.ralvevik.client.R

/**
 * The suppression covers the casts to Function2<Composer, Int, Unit>; the Int is the changed-flags
 * argument that the Compose runtime passes with the Composer.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$MainTopBarKt` {

	// <editor-fold defaultstate="collapsed" desc="backIcon">
	internal val backIcon: Function2<Composer, Int, Unit> =
		composableLambdaInstance(
			627276919,
			false
		) @Composable {
			// Reading LocalContentColor.current makes the icon follow the content color of the
			// component it is placed in, rather than fixing a color here.
			Icon(
				painter = painterResource(R.drawable.ic_arrow_back_24dp),
				contentDescription = stringResource(R.string.acc_back),
				tint = LocalContentColor.current,
				modifier = Modifier
			)
		} as Function2<Composer, Int, Unit>
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="menuIcon">
	internal val menuIcon: Function2<Composer, Int, Unit> =
		composableLambdaInstance(
			664912206,
			false
		) @Composable {
			// Same shape as the back icon; only the drawable and the screen-reader label differ,
			// so a change to tint or modifier must be repeated in each icon.
			Icon(
				painter = painterResource(R.drawable.ic_menu_24dp),
				contentDescription = stringResource(R.string.acc_open_menu),
				tint = LocalContentColor.current,
				modifier = Modifier
			)
		} as Function2<Composer, Int, Unit>
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="searchIcon">
	internal val searchIcon: Function2<Composer, Int, Unit> =
		composableLambdaInstance(
			488624119,
			false
		) @Composable {
			// The acc_search label is what accessibility services announce for this icon.
			Icon(
				painter = painterResource(R.drawable.ic_search_24dp),
				contentDescription = stringResource(R.string.acc_search),
				tint = LocalContentColor.current,
				modifier = Modifier
			)
		} as Function2<Composer, Int, Unit>
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="addIcon">
	internal val addIcon: Function2<Composer, Int, Unit> =
		composableLambdaInstance(
			-583542107,
			false
		) @Composable {
			Icon(
				painter = painterResource(R.drawable.ic_add_24dp),
				contentDescription = stringResource(R.string.acc_add),
				tint = LocalContentColor.current,
				modifier = Modifier
			)
		} as Function2<Composer, Int, Unit>
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="moreIcon">
	internal val moreIcon: Function2<Composer, Int, Unit> =
		composableLambdaInstance(
			-312018404,
			false
		) @Composable {
			// Pairs the vertical overflow drawable with the acc_more label.
			Icon(
				painter = painterResource(R.drawable.ic_more_vert_24dp),
				contentDescription = stringResource(R.string.acc_more),
				tint = LocalContentColor.current,
				modifier = Modifier
			)
		} as Function2<Composer, Int, Unit>
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="appTitle">
	internal val appTitle: Function2<Composer, Int, Unit> =
		composableLambdaInstance(
			-745835871,
			false
		) @Composable {
			// Start arrangement with vertical centering keeps both words side by side on one line,
			// centered against each other.
			Row(
				modifier = Modifier,
				horizontalArrangement = Arrangement.Start,
				verticalAlignment = Alignment.CenterVertically
			) { // $this$Row
				// Title text is a literal rather than a string resource, so it is not localized.
				Text(
					text = "Aras",
					style = MaterialTheme.typography.titleLarge,
					fontWeight = FontWeight.Bold
				)
				// Only this word sets a color, primary from the theme, so it stands out; the first
				// word keeps the default text color.
				Text(
					text = "Client",
					style = MaterialTheme.typography.titleLarge,
					fontWeight = FontWeight.Bold,
					color = MaterialTheme.colorScheme.primary
				)
			}
		} as Function2<Composer, Int, Unit>
	// </editor-fold>
}
