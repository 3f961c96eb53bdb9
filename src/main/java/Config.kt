/*
 * Holds the run's settings as process-wide state that the rest of the program reads directly, as
 * Assembler and execute do with dry. initialize must run before any lateinit property is read, or
 * that read throws UninitializedPropertyAccessException. dry, parallel and buildOnly have defaults
 * instead: false, true and false. All setters are private, so initialize is the only way to change
 * the values after startup.
 */
import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.terminal.Terminal

object Config {
    lateinit var targetBranch: String
        private set
    lateinit var versionPrefix: String
        private set
    lateinit var versionFile: String
        private set
    lateinit var delimiter: String
        private set
    lateinit var firstModules: List<String>
        private set
    lateinit var lastModules: List<String>
        private set
    lateinit var ignoredModules: List<String>
        private set
    lateinit var forcedModules: List<String>
        private set
    lateinit var tag: String
        private set
    var dry: Boolean = false
        private set
    var parallel: Boolean = true
        private set
    var buildOnly: Boolean = false
        private set

    fun initialize(
        targetBranch: String,
        versionPrefix: String,
        versionFile: String,
        delimiter: String,
        firstModules: List<String>,
        lastModules: List<String>,
        ignoredModules: List<String>,
        forcedModules: List<String>,
        tag: String,
        parallel: Boolean,
        dry: Boolean,
        buildOnly: Boolean
    ) {
        this.targetBranch = targetBranch
        this.versionPrefix = versionPrefix
        this.versionFile = versionFile
        this.delimiter = delimiter
        this.firstModules = firstModules
        this.lastModules = lastModules
        this.ignoredModules = ignoredModules
        this.forcedModules = forcedModules
        this.tag = tag
        this.parallel = parallel
        this.dry = dry
        this.buildOnly = buildOnly
    }

    /**
     * Created on first use of the object, whether or not initialize has run. It fixes the ANSI
     * level at truecolor rather than detecting it, so styled output keeps its colours.
     */
    val terminal = Terminal(
        ansiLevel = AnsiLevel.TRUECOLOR,
        interactive = true
    )
}
