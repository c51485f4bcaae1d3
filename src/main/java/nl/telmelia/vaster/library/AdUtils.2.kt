package nl.telmelia.vaster.library

import android.view.View

/**
 * Returns false without adding when the element is null, so the result mirrors add() and the list
 * never holds nulls.
 */
fun <E : Any> MutableList<E>.addNonNull(element: E?) = if (element == null) false else add(element)

fun View.beVisible() {
    visibility = View.VISIBLE
}
fun View.beGone() {
    visibility = View.GONE
}
fun View.beInVisible() {
    visibility = View.INVISIBLE
}
