import java.io.File

class VersionUpdater {
    val updatedModules = mutableListOf<Module>()

    /**
     * Raises the last number of each changed module's version by one, e.g. 1.1.9 becomes 1.1.10,
     * in its own line of the versions file, and returns the commit message. Only the version text
     * changes, so a commented-out line stays commented. A dry run writes nothing.
     */
    fun updateVersions(
        versionList: List<String>,
        parsedModules: List<Module>,
        changedModules: List<Module>,
        versionPath: String
    ): String {
        val lines = versionList.toMutableList()
        val bumps = changedModules.map { module ->
            val numbers = module.version.split(".")
            val version = (numbers.dropLast(1) + (numbers.last().toInt() + 1)).joinToString(".")
            val line = lines[module.position]
            val valueStart = line.indexOf("=")
            lines[module.position] =
                line.substring(0, valueStart) + line.substring(valueStart).replaceFirst(module.version, version)
            updatedModules.add(module.copy(version = version))
            "${module.name} ${module.version} -> $version"
        }
        if (!Config.dry) File(versionPath).bufferedWriter().use { writer ->
            lines.forEach {
                writer.write(it)
                writer.newLine()
            }
        }
        return "Bump module versions: " + bumps.joinToString(", ")
    }
}
