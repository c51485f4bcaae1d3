package nl.telmelia.vaster.library

/**
 * A video size in pixels; -1 stands for "the device's".
 */
class Size(var width: Int, var height: Int)
