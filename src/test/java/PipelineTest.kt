import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Runs the program as a user does: a child java process started in a sample git project, with
 * stubs/gradlew as its Gradle wrapper, a local bare repository as its remote and HOME in a
 * temporary folder.
 */
class PipelineTest {
    @TempDir
    lateinit var root: File

    private val home get() = File(root, "home")
    private val remote get() = File(root, "remote.git")
    private val sample get() = File(root, "sample")

    private val versions = """
        |ext {
        |// @dynamix@
        |versions.app = "2.3.4"
        |versions.core = "1.1.9"
        |//versions.network = "0.9.1"
        |versions.ui = "0.1.0"
        |versions.legacy = "3.0.0"
        |// @dynamix@
        |versions.kotlin = "1.9.0"
        |}
        |""".trimMargin()

    private fun git(dir: File, vararg args: String): String {
        val process = ProcessBuilder("git", *args).directory(dir).redirectErrorStream(true)
            .apply { environment()["HOME"] = home.path }.start()
        val output = process.inputStream.bufferedReader().readText()
        assertEquals(0, process.waitFor(), output)
        return output.trim()
    }

    /**
     * Modules app, core, network and ui have folders (legacy has none, so building it fails);
     * after the tag v1, which origin/master also points at, core and network change, and so does the
     * folder uikit, which is no module.
     */
    private fun createSample() {
        home.mkdirs()
        File(home, ".gitconfig").writeText(
            "[user]\n\tname = Tester\n\temail = tester@example.com\n" +
                "[url \"${remote.path}\"]\n\tinsteadOf = https://bot:secret@git.example.test/team/sample.git\n"
        )
        git(root, "init", "-q", "--bare", remote.path)
        git(remote, "config", "receive.advertisePushOptions", "true")
        git(root, "init", "-q", "-b", "master", sample.path)
        File(sample, "versions.gradle").writeText(versions)
        listOf("app", "core", "network", "ui").forEach { File(sample, "$it/src.kt").apply { parentFile.mkdirs() }.writeText("1") }
        File("stubs/gradlew").copyTo(File(sample, "gradlew")).setExecutable(true)
        git(sample, "add", "-A")
        git(sample, "commit", "-q", "-m", "first")
        git(sample, "tag", "v1")
        git(sample, "remote", "add", "origin", remote.path)
        git(sample, "push", "-q", "origin", "master")
        File(sample, "core/src.kt").writeText("2")
        File(sample, "network/src.kt").writeText("2")
        File(sample, "uikit/src.kt").apply { parentFile.mkdirs() }.writeText("2")
        git(sample, "add", "-A")
        git(sample, "commit", "-q", "-m", "change core, network and uikit")
    }

    private class Run(val status: Int, val output: String)

    private fun run(vararg args: String): Run {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "MainKt", *args)
            .directory(sample).redirectErrorStream(true)
            .apply {
                environment()["HOME"] = home.path
                environment()["SEMAPHORE_GIT_URL"] = "https://ci@git.example.test/team/sample.git"
                environment()["GIT_USERNAME"] = "bot"
                environment()["GIT_PASSWORD"] = "secret"
                environment()["SEMAPHORE_GIT_SHA"] = git(sample, "rev-parse", "HEAD")
            }.start()
        val output = process.inputStream.bufferedReader().readText().replace(Regex("\u001B\\[[0-9;]*m"), "")
        return Run(process.waitFor(), output)
    }

    private fun gradlewLines(output: String) = output.lines().filter { it.startsWith("gradlew ") }

    private fun settings() = File(sample, "settings.gradle").readText()

    @Test
    fun buildOnlyBuildsTheModulesChangedAgainstTheTargetBranch() {
        createSample()
        val run = run("--build-only")
        assertEquals(0, run.status, run.output)
        assertEquals(listOf("gradlew assembleDebug"), gradlewLines(run.output))
        assertEquals("include ':core'\ninclude ':network'\n", settings())
    }

    @Test
    fun sequentialBuildFollowsIgnoredForcedFirstAndLastModules() {
        createSample()
        val run = run(
            "--build-only", "--off", "--ignored-modules", "core,ui", "--forced-modules", "ui,app",
            "--first-modules", "app", "--last-modules", "network"
        )
        assertEquals(0, run.status, run.output)
        assertEquals(
            listOf("gradlew :app:assembleDebug", "gradlew :ui:assembleDebug", "gradlew :network:assembleDebug"),
            gradlewLines(run.output)
        )
        assertEquals("include ':app'\ninclude ':ui'\ninclude ':network'\n", settings())
    }

    @Test
    fun buildErrorsAbortWithTheirStatus() {
        createSample()
        val failed = run("--build-only", "--off", "--forced-modules", "legacy", "--first-modules", "legacy")
        assertEquals(252, failed.status, failed.output)
        assertEquals(listOf("gradlew :legacy:assembleDebug"), gradlewLines(failed.output))

        git(sample, "push", "-q", "origin", "master")
        val empty = run("--build-only")
        assertEquals(246, empty.status, empty.output)
        assertTrue(empty.output.contains("Changed files is empty!"), empty.output)
    }

    @Test
    fun releaseBumpsCommitsPushesAndTags() {
        createSample()
        val start = git(sample, "rev-parse", "HEAD")
        val run = run("--tag", "app")
        assertEquals(0, run.status, run.output)
        assertEquals(listOf("gradlew assembleRelease", "gradlew publish"), gradlewLines(run.output))
        val bumped = versions.replace("2.3.4", "2.3.5").replace("1.1.9", "1.1.10").replace("0.9.1", "0.9.2")
        assertEquals(bumped, git(remote, "show", "master:versions.gradle") + "\n")
        assertEquals("2.3.5", git(remote, "tag", "--list", "2.3.5"))
        assertEquals(start, git(sample, "rev-parse", "HEAD"))
        assertEquals("", git(sample, "branch", "--list", "temp_branch*"))
        assertFalse(File(sample, ".git/config").readText().contains("secret"))
    }

    @Test
    fun sequentialReleaseAssemblesThenPublishesEachModuleAndStopsOnFailure() {
        createSample()
        val pushed = git(remote, "rev-parse", "master")
        val failed = run("--off", "--forced-modules", "legacy", "--last-modules", "legacy")
        assertEquals(255, failed.status, failed.output)
        assertEquals(
            listOf("gradlew :core:assembleRelease", "gradlew :network:assembleRelease", "gradlew :legacy:assembleRelease"),
            gradlewLines(failed.output)
        )
        assertEquals(pushed, git(remote, "rev-parse", "master"))

        val run = run("--off")
        assertEquals(0, run.status, run.output)
        assertEquals(
            listOf(
                "gradlew :core:assembleRelease", "gradlew :network:assembleRelease",
                "gradlew :core:publish", "gradlew :network:publish"
            ),
            gradlewLines(run.output)
        )
        assertTrue(git(remote, "show", "master:versions.gradle").contains("versions.core = \"1.1.10\""))
    }

    @Test
    fun dryRunPrintsTheGitCommandsAndChangesNothing() {
        createSample()
        val pushed = git(remote, "rev-parse", "master")
        val run = run("--dry", "--tag", "app")
        assertEquals(0, run.status, run.output)
        assertEquals(listOf<String>(), gradlewLines(run.output))
        assertTrue(run.output.contains(" git tag -a 2.3.5 -m tag 2.3.5 created"), run.output)
        assertTrue(run.output.contains(" https://bot:***@git.example.test/"), run.output)
        assertEquals(versions, File(sample, "versions.gradle").readText())
        assertFalse(File(sample, "settings.gradle").exists())
        assertEquals(pushed, git(remote, "rev-parse", "master"))
    }
}
