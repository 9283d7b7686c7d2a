package br.com.elbefen.aurora

// Channel brand: the channel key without its trailing digits.
object ChannelBrand : (TvChannel) -> String { override fun invoke(c: TvChannel): String = GameChannels.key(c.name).dropLastWhile { it.isDigit() } }
