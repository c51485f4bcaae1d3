/*
 * Exposes RxJava's Android main-thread scheduler, static for Java callers and also available under
 * the name AppSchedulers.
 */
package schedulers

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers

object MainSchedulers {
    @JvmStatic
    fun mainThread(): Scheduler = AndroidSchedulers.mainThread()
}

typealias AppSchedulers = MainSchedulers
