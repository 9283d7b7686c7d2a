package br.com.elbefen.aurora

/** Item da biblioteca (filme ou série). */
class LibItem(
    val id: String,
    val name: String,      // título do filme / da série
    val poster: String,
    val rating: String,
    val year: String,
    val isSeries: Boolean,
    val ts: Long,
    val progress: Float
)
