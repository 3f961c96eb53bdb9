import java.io.InputStream

/**
 * Hands a command's output to the terminal line by line, as it comes, until the stream ends.
 */
class Redirector(private val inputStream: InputStream) {
    fun initiate() {
        inputStream.bufferedReader().forEachLine { Config.terminal.println(it) }
    }
}
