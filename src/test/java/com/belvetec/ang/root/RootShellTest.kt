package com.belvetec.ang.root

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RootShellTest {

    /** The script runs through su and gives back its exit code and output. */
    @Test
    fun runScript() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(RootShell.Result(0, "hi\noops\n"), RootShell.runScript(app, "ok.sh", "echo hi; echo oops >&2"))
        assertEquals(3, RootShell.runScript(app, "bad.sh", "echo no; exit 3").code)
    }
}
