/*
 * Two-value holder whose values can be reassigned after construction.
 */
package nl.telmelia.vaster.library

data class MutablePair<T, U>(var first: T, var second: U)
