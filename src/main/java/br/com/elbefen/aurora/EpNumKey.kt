package br.com.elbefen.aurora

internal object EpNumKey : Function1<NativeMovies.Ep, Comparable<*>> {
    /**
     * Key selector that returns the episode's number.
     */
    override fun invoke(it: NativeMovies.Ep): Comparable<*> = it.num
}
