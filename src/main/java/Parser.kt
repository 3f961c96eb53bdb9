/*
 * Works out which Gradle modules changed since a git base and writes a settings.gradle that
 * includes only those. parseModules drives the flow: it loads the version file into versionList,
 * asks git for changed paths, and reads modules from the lines between two delimiter lines. It
 * then keeps modules with a changed file, drops ignored names, appends forced names and reorders
 * by the configured first and last lists. Each stage prints a table to Config.terminal, and
 * errorAbort is called when a stage is empty. parseModules must run before updateVersions, which
 * reads the lateinit state it sets.
 */
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.table.table
import com.github.ajalt.mordant.widgets.OrderedList
import com.github.ajalt.mordant.widgets.Panel
import com.github.ajalt.mordant.widgets.Text
import java.io.File

class Parser {
    private val workingDir = System.getProperty("user.dir")
    private val versionPath = workingDir + "/" + Config.versionFile
    val versionUpdater = VersionUpdater()
    /**
     * Assigned only in parseModules, so calling updateVersions first fails on an uninitialized
     * lateinit property.
     */
    private lateinit var versionList: List<String>
    lateinit var parsedModules: List<Module>

    fun parseModules(): List<Module> {
        title("Parsing modules")
        versionList = File(versionPath).readLines()
        val changedFiles = getChangedFilesFromBaseCommit(workingDir)
        if (changedFiles.isEmpty()) errorAbort("Changed files is empty!")
        Config.terminal.println(
            Panel(
                content = OrderedList(changedFiles.map { Text(it) }),
                title = Text("Changed Files"),
                expand = false,
            ),
        )

        parsedModules = getParsedModules(Config.delimiter, versionList)
        if (parsedModules.isEmpty()) errorAbort("Parsed modules is empty!")
        Config.terminal.println("Parsed Modules: ")
        parsedModules.printModules()

        val changedModules = getChangedModules(parsedModules, changedFiles)
        if (changedModules.isEmpty()) errorAbort("Changed modules is empty!")
        Config.terminal.println("Changed Modules: ")
        changedModules.printModules()

        val ignoredModules = changedModules.ignoredModules()
        Config.terminal.println("Removed ignored modules: ")
        ignoredModules.printModules()

        val forcedModules = ignoredModules.forcedModules(parsedModules)
        Config.terminal.println("Added forced modules: ")
        forcedModules.printModules()

        val adjustedModules = forcedModules.adjustPriority()
        Config.terminal.println("Adjusted modules priority: ")
        adjustedModules.printModules()
        if (adjustedModules.isEmpty()) errorAbort("No modules found after applying all transformations")
        adjustedModules.createGradleSettings()

        return adjustedModules
    }

    /**
     * Appends, in Config.forcedModules order, each named module that is not already present,
     * taking it from the full parsed list. A name found in neither list only prints a warning.
     */
    private fun List<Module>.forcedModules(parsedModules: List<Module>): List<Module> =
        toMutableList().apply {
            Config.forcedModules.forEach { module ->
                if (this@forcedModules.find { it.name == module } == null) {
                    val forceModule = parsedModules.find { it.name == module }
                    if (forceModule != null) add(forceModule) else
                        Config.terminal.danger("force module $module not found in parsed modules")
                }
            }
        }

    /**
     * Keeps a module only if its name equals none of the configured ignored names.
     */
    private fun List<Module>.ignoredModules(): List<Module> =
        filter {  changedModule -> Config.ignoredModules.all { changedModule.name != it } }

    private fun List<Module>.printModules() = Config.terminal.println(
        table {
            header { row("SN", "Name", "Version") }
            this@printModules.forEachIndexed { index, it -> body { row(index + 1, it.name, it.version) } }
        }
    )

    /**
     * Config order wins over list order, and configured names not present are skipped. Example:
     * list [c, a, z, b], firstModules [a, b] and lastModules [z] give [a, b, c, z].
     */
    private fun List<Module>.adjustPriority(): List<Module> {
        val changedModules = toMutableList()

        val changedFirstModules = changedModules.filter { it.name in Config.firstModules }
        val sortedFirstModules = Config.firstModules.mapNotNull { moduleName ->
            changedFirstModules.find { it.name == moduleName }
        }

        val changedLastModules = changedModules.filter { it.name in Config.lastModules }
        val sortedLastModules = Config.lastModules.mapNotNull { moduleName ->
            changedLastModules.find { it.name == moduleName }
        }

        changedModules.removeAll { it.name in Config.firstModules }
        changedModules.removeAll { it.name in Config.lastModules }

        changedModules.addAll(0, sortedFirstModules)
        changedModules.addAll(sortedLastModules)

        return changedModules
    }


    private fun List<Module>.createGradleSettings() {
        // Each module becomes an include ':name' line, and any existing file is replaced. In dry
        // mode nothing is written, yet the success line below still prints.
        if (!Config.dry) File("$workingDir/settings.gradle").bufferedWriter().use { writer ->
            forEach {
                writer.write("include ':${it.name}'")
                writer.newLine()
            }
            writer.flush()
        }
        Config.terminal.println(TextColors.green("Successfully created settings.gradle file"))
    }

    /**
     * Hands the version lines and parsed modules kept from parseModules to the updater, along with
     * the file path to rewrite.
     */
    fun updateVersions(changedModules: List<Module>): String =
        versionUpdater.updateVersions(versionList, parsedModules, changedModules, versionPath)

    /**
     * In build-only mode this diffs from the target branch on origin up to HEAD. Otherwise it
     * diffs from the most recent tag that git describe reaches. Either way, only file paths are
     * returned.
     */
    private fun getChangedFilesFromBaseCommit(workingDir: String): List<String> =
        if (Config.buildOnly) Runtime.getRuntime()
            .exec("git diff --name-only origin/${Config.targetBranch}..", emptyArray(), File(workingDir)).inputStream.bufferedReader().readLines()
        else {
            val gitTagCmd = ProcessBuilder("git", "describe", "--tags", "--abbrev=0").redirectError(ProcessBuilder.Redirect.INHERIT).start()
            val tag = gitTagCmd.inputStream.bufferedReader().readLine()
            gitTagCmd.waitFor()
            val gitDiffCmd = ProcessBuilder("git", "diff", "--name-only", "$tag..").redirectError(ProcessBuilder.Redirect.INHERIT).start()
            val changedFiles = gitDiffCmd.inputStream.bufferedReader().readLines()
            gitDiffCmd.waitFor()
            changedFiles
        }

    private fun getParsedModules(delimiter: String, versionsList: List<String>): List<Module> {
        // If fewer than two delimiter lines exist, the range below is empty, so no modules are
        // parsed and parseModules aborts.
        val (dependenciesStartPosition, dependenciesEndPosition) = versionsList.getDelimiterPosition(delimiter)
        val modules = mutableListOf<Module>()
        // Lines strictly between the two delimiter lines hold the module versions
        for(i in (dependenciesStartPosition+1) until dependenciesEndPosition) {
            val (name, version) = versionsList[i].getVersionString()
            // The index i is the entry's position in versionList, not a count of modules.
            modules.add(Module(name.trim(), version.trim(), i))
        }
        return modules
    }

    /**
     * Commented-out entries are still read, because every "//" is stripped from a line that starts
     * with one. Each entry must contain "=". With a four-character prefix, //val core = "1.2"
     * yields "core " and " 1.2", which the caller trims.
     */
    private fun String.getVersionString(): Pair<String, String> {
        val sanitizedVersion =
            if (this.startsWith("//"))
                this.replace("//", "") else this
        return sanitizedVersion.split("=").let { nameAndVersion ->
            nameAndVersion[0].substring(Config.versionPrefix.length) to
                    nameAndVersion[1].replace("\"", "")
        }
    }

    /**
     * Returns the indices of the first two lines containing the delimiter and stops scanning at
     * the second. An index that is not found stays 0.
     */
    private fun List<String>.getDelimiterPosition(delimiter: String): Pair<Int, Int> {
        var delimiterCount = 0
        var startIndex = 0
        var endIndex = 0
        for (i in indices) {
            if (this[i].contains(delimiter)) {
                delimiterCount++
                if (delimiterCount == 1) startIndex = i
                if (delimiterCount == 2) {
                    endIndex = i
                    break
                }
            }
        }
        return startIndex to endIndex
    }
    /**
     * Matching on "name/" keeps module app from claiming files under application/, but a path must
     * start with the module directory at the repository root.
     */
    private fun getChangedModules(
        parsedModules: List<Module>,
        changedFiles: List<String>
    ): List<Module> = parsedModules.filter {  parsedModule ->
                changedFiles.any { it.startsWith("${parsedModule.name}/") }
            }
}
