/**
 * Entry point that passes the command-line arguments to Pipeline's main.
 */
fun main(args: Array<String>) {
    Pipeline().main(args)
}
