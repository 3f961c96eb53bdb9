/*
 * Runs Gradle release or debug builds, either one task per module in list order or one task for
 * the whole project, and returns whether all of them succeeded. Each path first prints a green
 * title. When Config.dry is set, no process is started and every step counts as success.
 */
import Config.dry
import Config.terminal
import com.github.ajalt.mordant.rendering.TextColors.green

class Assembler {
    fun assemble(modules: List<Module>): Boolean {
        title("Assembling Modules Sequentially")
        modules.forEach { module ->
            terminal.println(green("Assembling module: ${module.name}"))
            // Stops at the first module whose build exits nonzero, so later modules in the list
            // are never assembled.
            if (assembleModule(module) != 0) return false
        }
        return true
    }

    fun assembleAll(): Boolean {
        title("Assembling Modules in Parallel")
        return if (dry) {
            true
        } else {
            execute(
                "./gradlew",
                "assembleRelease"
            ) == 0
        }
    }

    fun buildAll(): Boolean {
        title("Building modules in parallel")
        return if (dry) {
            true
        } else {
            execute(
                "./gradlew",
                "assembleDebug"
            ) == 0
        }
    }

    fun build(modules: List<Module>): Boolean {
        title("Building modules in sequential")
        modules.forEach { module ->
            terminal.println(green("Building module: ${module.name}"))
            if (buildModule(module) != 0) return false
        }
        return true
    }

    private fun buildModule(module: Module): Int =
        if (dry) {
            0
        } else {
            // The task path is the module name after a colon, so a module named app runs ./gradlew
            // :app:assembleDebug.
            execute(
                "./gradlew",
                ":${module.name}:assembleDebug"
            )
        }


    private fun assembleModule(module: Module): Int =
        if (dry) {
            0
        } else {
            execute(
                "./gradlew",
                ":${module.name}:assembleRelease"
            )
        }
}
