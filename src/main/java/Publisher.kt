/*
 * Publishes modules with Gradle, either one task per module in order or one publish task for all,
 * and skips Gradle in dry runs.
 */
import com.github.ajalt.mordant.rendering.TextColors

class Publisher {

    fun publish(modules: List<Module>): Boolean {
        title("Publishing Modules Sequentially")
        modules.forEach {
            Config.terminal.println(TextColors.green("Publishing module ${it.name}"))
            // Stops at the first failure, so later modules are not published.
            if (!publishModule(it)) {
                return false
            }
        }
        return true
    }

    fun publishAll(): Boolean {
        title("Publishing Modules in Parallel")
        return if (Config.dry) true
        else execute("./gradlew", "publish") == 0
    }

    private fun publishModule(module: Module): Boolean {
        return if (Config.dry) true
        else execute("./gradlew", ":${module.name}:publish") == 0
    }
}
