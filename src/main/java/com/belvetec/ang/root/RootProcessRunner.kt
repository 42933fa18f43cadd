/*
 * Runs a command with stderr merged into stdout and waits up to the limit. It returns the exit
 * code with the text, or kills the process and throws on timeout.
 */
package com.belvetec.ang.root

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread

/** Runs a command and collects its exit code with its merged stdout and stderr. */
object RootProcessRunner {

    fun run(command: List<String>, timeoutMillis: Long): RootShell.Result {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        var output = ""
        // Reading on its own thread keeps a full pipe from stalling the child while waitFor
        // blocks.
        val reader = thread { output = process.inputStream.bufferedReader().readText() }
        if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            throw TimeoutException("${command.first()} ran over $timeoutMillis ms")
        }
        reader.join()
        return RootShell.Result(process.exitValue(), output)
    }
}
