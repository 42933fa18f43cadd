/*
 * Runs shell scripts as root and reports how they ended. runScript writes the script to an
 * app-private file, then passes a timeout-wrapped sh call to exec, which runs it through su.
 * Failures and non-zero exits come back as a Result instead of being thrown.
 */
package com.belvetec.ang.root

import android.content.Context
import com.belvetec.ang.util.LogUtil
import java.io.File

/** Executes root shell commands and captures their exit code and output. */
object RootShell {
    data class Result(val code: Int, val output: String) {
        val success: Boolean get() = code == 0
    }

    fun runScript(context: Context, name: String, script: String): Result {
        val cacheDir = File(context.filesDir, "sys_cache").apply { mkdirs() }
        val file = File(cacheDir, name)
        file.writeText(script)
        // Clears read and write access for everyone, then grants both back to the owner only.
        file.setReadable(false, false)
        file.setReadable(true, true)
        file.setWritable(false, false)
        file.setWritable(true, true)
        // Quote the path for the single-quoted shell argument
        val path = file.absolutePath.replace("'", "'\\''")
        // timeout sends TERM at 25 seconds and KILL 2 seconds later, so the script ends before
        // exec's 30-second limit.
        return exec("timeout -s TERM -k 2 25 sh '$path'")
    }

    private fun exec(command: String, timeoutSeconds: Long = 30): Result {
        return try {
            // The limit is passed in milliseconds, so 30 seconds becomes 30000.
            val result = RootProcessRunner.run(
                listOf("su", "-c", command),
                timeoutSeconds * 1_000L
            )
            Result(
                result.code,
                result.output
            ).also { parsed ->
                if (!parsed.success) {
                    LogUtil.w(
                        "org.example.client",
                        "RootShell: root command exited ${parsed.code}: ${parsed.output.trim()}"
                    )
                }
            }
        } catch (e: Exception) {
            // Restores the interrupt flag that catching InterruptedException clears, so callers
            // can still see it.
            if (e is InterruptedException) Thread.currentThread().interrupt()
            LogUtil.e("org.example.client", "RootShell: root command failed", e)
            // An exit code of -1 marks an exception, and the output holds only the exception's
            // class name.
            Result(
                -1,
                e::class.java.simpleName
            )
        }
    }
}
