/**
 * Value describing one module; Assembler uses only its name, to build Gradle task paths.
 */
data class Module(
    val name: String,
    val version: String,
    val position: Int
)
