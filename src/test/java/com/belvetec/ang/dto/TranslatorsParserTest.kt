/*
 * Robolectric test that TranslatorsParser turns blank or truncated JSON into an empty list and
 * filters the entries of valid JSON.
 */
package com.belvetec.ang.dto

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranslatorsParserTest {

    /** Blank and broken JSON give nothing; blank, empty and repeated languages are dropped. */
    @Test
    fun parse() {
        assertEquals(emptyList<TranslatorsCredit>(), TranslatorsParser.parse("  "))
        assertEquals(emptyList<TranslatorsCredit>(), TranslatorsParser.parse("[{\"language\":"))
        val json = """[{"language":"中文","contributors":["a"]},{"language":"中文","contributors":["b"]},
            {"language":" ","contributors":["c"]},{"language":"English","contributors":[]},{}]"""
        // Of five entries only the first survives: the repeated language, the blank name, the
        // empty contributor list and the empty object are all dropped.
        assertEquals(listOf(TranslatorsCredit("中文", listOf("a"))), TranslatorsParser.parse(json))
    }
}
