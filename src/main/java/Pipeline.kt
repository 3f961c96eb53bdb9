/*
 * Command-line entry point that copies its options into the shared Config and then runs a release.
 * Parser finds the changed modules, Assembler builds them, the versions file is updated, Publisher
 * publishes, and git commits and pushes the version change. Config.initialize runs before any
 * step, because initiate and Publisher read their settings from Config. In build-only mode the run
 * stops after building. A failing stage ends the process with its own exit code.
 */
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.split
import com.github.ajalt.mordant.widgets.Panel
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.system.exitProcess

class Pipeline : CliktCommand(
    help = "Application to parse, build, publish and increment the version in a modular project"
) {

    val targetBranch: String by option(
        help = "Branch against which the application would be run"
    ).default("master")

    val versionPrefix: String by option(
        help = "Name of the variable used in the versions file"
    ).default("versions.")

    val versionFile: String by option(
        help = "Location of the versions file"
    ).default("versions.gradle")

    val delimiter: String by option(
        help = "Text used to identify the region of interest within versions file"
    ).default("@dynamix@")

    val firstModules: List<String> by option(
        help = "List of modules that will be operated before any other modules in the specific order, only app"
    ).split(",").default(listOf())

    val lastModules: List<String> by option(
        help = "List of modules that will be operated after all the modules in the specified order"
    ).split(",").default(listOf())

    val ignoredModules: List<String> by option(
        help = "List of modules that will be ignored during build and publish"
    ).split(",").default(listOf())

    val forcedModules: List<String> by option(
        help = "List of modules that would be built no matter if the modules is changed or not"
    ).split(",").default(listOf())

    val tag: String by option(
        help = "Module which will be used as tag during git commit, you can use --ignoreModules option to add custom version"
    ).default("")

    val dry: Boolean by option(
        help = "Dry run the application without performing build, publish and commit"
    ).flag()

    /**
     * Defaults to true; --off sets it to false. When true, build, assemble and publish each run
     * through one call covering all modules instead of the changed list.
     */
    val parallel: Boolean by option(
        help = "Run all the modules in build and publish process in parallel"
    ).flag("--off", default = true)

    val buildOnly: Boolean by option(
        help = "Only build the project without publishing"
    ).flag()

    override fun run() {
        val startTime = System.currentTimeMillis()
        Config.initialize(
            targetBranch, versionPrefix, versionFile,
            delimiter, firstModules, lastModules, ignoredModules,
            forcedModules, tag, parallel, dry, buildOnly
        )
        initiate()
        val endTime = System.currentTimeMillis()
        val computeTime = getFormattedTime(endTime - startTime)
        title("Finished in $computeTime")
    }

    private fun initiate() {
        val parser = Parser()
        val assembler = Assembler()
        val publisher = Publisher()

        // Mutable so the tag module can be appended below, which lets its version be bumped and
        // tagged.
        val changedModules = parser.parseModules().toMutableList()

        if (Config.buildOnly) {
            // In parallel mode the changed list is not passed, because buildAll covers every
            // module.
            val isBuildSuccess =
                if (Config.parallel) assembler.buildAll()
                else assembler.build(changedModules)
            // abort the process
            if (!isBuildSuccess) {
                Config.terminal.danger("Failed to build all modules, aborting!")
                // Each stage has its own exit code (-4 build, -1 assemble, -2 publish), so the
                // caller can tell which stage failed.
                exitProcess(-4)
            }
            return
        }

        val isAssembled =
            if (Config.parallel) assembler.assembleAll()
            else assembler.assemble(changedModules)

        // abort the process
        if (!isAssembled) {
            Config.terminal.danger("Failed to assemble all modules, aborting!")
            exitProcess(-1)
        }

        // If the tag module did not change, it is taken from all parsed modules and added, so
        // updateVersions still bumps it and a tag can be made from its new version.
        if (Config.tag.isNotEmpty()) {
            val isTaggedModuleNotPresent = changedModules.firstOrNull { it.name == tag } == null
            if (isTaggedModuleNotPresent) {
                val taggedModule = parser.parsedModules.firstOrNull { it.name == tag }
                if (taggedModule != null) {
                    Config.terminal.println("Adding ${Config.tag} module for tagging")
                    changedModules.add(taggedModule)
                } else {
                    Config.terminal.danger("${Config.tag} module specified but not found, tag won't be created!")
                }
            }
        }


        // Versions are written before publishing, and the returned text is reused as the commit
        // message.
        val commitMessage = parser.updateVersions(changedModules)

        val isPublished =
            if (Config.parallel) publisher.publishAll()
            else publisher.publish(changedModules)
        // abort the process
        if (!isPublished) {
            Config.terminal.danger("Failed to publish all modules")
            exitProcess(-2)
        }

        // The tag version comes from the updater's result, so it is the bumped version; null means
        // no tag is pushed.
        val updatedModules = parser.versionUpdater.updatedModules
        val taggedModule = updatedModules.firstOrNull { it.name == Config.tag }

        title("Committing Version Changes")
        Config.terminal.println(Panel(commitMessage, "Commit Message"))

        commit(commitMessage, taggedModule)

    }

    /**
     * Commits the versions file from a temporary local branch, pushes that branch onto the target
     * branch, and optionally pushes an annotated tag. It then restores the original checkout and
     * the origin URL.
     */
    private fun commit(message: String, taggedModule: Module?) {
        val ciRepoUrl = System.getenv("SEMAPHORE_GIT_URL")
        val gitUserName = System.getenv("GIT_USERNAME")
        val gitPassword = System.getenv("GIT_PASSWORD")
        val originalCommit = System.getenv("SEMAPHORE_GIT_SHA")

        // Keeps only the text after the first @, so the credentials can be put in front of it;
        // x@host/repo.git gives host/repo.git. A URL without @ is kept whole, because indexOf
        // returns -1.
        val repoUrl = ciRepoUrl.substring(ciRepoUrl.indexOf("@") + 1)
        // The suffix may be negative, for example temp_branch-42.
        val tempBranch = "temp_branch" + Random.nextInt()
        // The refspec pushes the temporary branch onto the target branch, and the ci.skip push
        // option asks CI not to run a pipeline for this commit.
        val commitCommands = listOf(
            listOf("git", "config", "--global", "user.email", "bot@example.com"),
            listOf("git", "config", "--global", "user.name", "Dynamix Bot"),
            listOf("git", "remote", "remove", "origin"),
            listOf("git", "remote", "add", "origin", "https://${gitUserName}:${gitPassword}@${repoUrl}"),
            listOf("git", "add", Config.versionFile),
            listOf("git", "commit", "-m", message),
            listOf("git", "checkout", "-b", tempBranch),
            listOf("git", "push", "origin", "${tempBranch}:${Config.targetBranch}", "-o", "ci.skip")
        )
        executeAborts(commitCommands)
        // Tagging runs after the commit, so the tag points at the version commit.
        taggedModule?.let { module ->
            Config.terminal.println("Tagging with version: ${module.version}")
            val tagCommands = listOf(
                listOf("git", "tag", "-a", module.version, "-m", "tag ${module.version} created"),
                listOf("git", "push", "origin", module.version),
            )
            executeAborts(tagCommands)
        }

        // Checking out the starting commit first lets the temporary branch be deleted, since git
        // refuses to delete the branch that is checked out. Origin gets back the CI URL, so the
        // password does not stay in the repository's config.
        val cleanupCommands = listOf(
            listOf("git", "checkout", originalCommit),
            listOf("git", "branch", "-D", tempBranch),
            listOf("git", "remote", "set-url", "origin", ciRepoUrl)
        )
        executeAborts(cleanupCommands)
    }

    /**
     * Hours are not wrapped. For example, 3,725,000 ms gives 1 h, 62 % 60 = 2 min and 3725 % 60 =
     * 5 s, so 01:02:05.
     */
    private fun getFormattedTime(millis: Long): String {
        return String.format(
            "%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(millis),
            TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
            TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1)
        )
    }
}
