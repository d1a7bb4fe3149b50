/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.ralvevik.client.ui.export

object DefaultContentType : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
