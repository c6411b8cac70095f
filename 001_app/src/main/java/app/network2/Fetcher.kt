package app.network2

import java.util.concurrent.Callable

/** Loads one value for a cache on a miss (CachedFetcher, TimeTokenFetcher). */
interface Fetcher : Callable<Any?> {
    override fun call(): Any?
}
