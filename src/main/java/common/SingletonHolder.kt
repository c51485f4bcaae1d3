/*
 * Double-checked locking. The volatile read skips the lock once the instance is set, and the
 * second read keeps two threads from both creating one.
 */
package common

/**
 * A companion's one instance per process, made by [creator] from the argument of the first
 * [getInstance] call.
 */
open class SingletonHolder<out T, in A>(private val creator: (A) -> T) {
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T = instance ?: synchronized(this) {
        instance ?: creator(arg).also { instance = it }
    }
}
