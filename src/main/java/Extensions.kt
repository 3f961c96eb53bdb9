/*
 * Shared helpers for running external commands, printing section titles and aborting with an
 * error. They are extensions on Any, so any class can call them without a receiver. execute runs
 * one command in the current working directory, merges stderr into stdout and returns the exit
 * code. executeAborts runs a list of commands and ends the process at the first one that fails.
 */
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.widgets.HorizontalRule
import java.io.File
import kotlin.system.exitProcess

fun Any.execute(vararg commands: String, shouldAbort: Boolean = false): Int {
    // An empty command counts as success and starts nothing.
    if (commands.isEmpty()) return 0
    if (Config.dry) {
        // Dry run only prints the command, each part prefixed by a space, and a URL's password as ***
        Config.terminal.println(commands.fold("") { acc, s -> "$acc $s" }.replace(Regex("(://[^/@:]*:)[^/@]*@"), "$1***@"))
        return 0
    }
    val process = ProcessBuilder(commands.toList())
        .directory(File(System.getProperty("user.dir")))
        .redirectErrorStream(true)
        .start()
    Redirector(process.inputStream).initiate()
    val exitCode = process.waitFor()
    if (shouldAbort && exitCode != 0) {
        exitProcess(-3)
    }
    return exitCode
}

fun Any.executeAborts(commands: List<List<String>>) {
    commands.forEach {
        execute(*it.toTypedArray(), shouldAbort = true)
    }
}

fun Any.title(title: String) {
    Config.terminal.println(
        HorizontalRule(title, ruleStyle = TextStyle(TextColors.green))
    )
}

fun Any.errorAbort(msg: String) {
    Config.terminal.danger(msg)
    exitProcess(-10)
}
