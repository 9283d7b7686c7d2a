package br.com.elbefen.aurora

internal object EpSeasonKey : Function1<NativeMovies.Ep, Comparable<*>> {
    /**
     * Key selector that returns the episode's season.
     */
    override fun invoke(it: NativeMovies.Ep): Comparable<*> = it.season
}
