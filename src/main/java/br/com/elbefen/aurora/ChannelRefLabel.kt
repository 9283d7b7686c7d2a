package br.com.elbefen.aurora

// Display name: channel name followed by its number, if any.
object ChannelRefLabel : (GChannel) -> CharSequence { override fun invoke(c: GChannel): CharSequence = c.name + c.number.let { number -> if (number == null) "" else " " + number } }
