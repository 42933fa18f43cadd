package com.belvetec.ang

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.tencent.mmkv.MMKV
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import panel.Panel

/** One panel stand-in for the test JVM, with the app pointed at it. */
val panel: Panel by lazy { Panel.start().also { System.setProperty("fatbee.panel", it.url) } }

const val ACCOUNT = "demo"
const val PASSWORD = "demo123456"

/** Empties the app's stores, as on a fresh install. */
fun clearStores() = listOf("MAIN", "SUB", "SERVER_CONFIG", "SETTING", "fatbee_prefs", "fatbee_session")
    .forEach { MMKV.mmkvWithID(it, MMKV.MULTI_PROCESS_MODE).clearAll() }

/** Runs the main looper until [done] holds, for at most ten seconds. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

/** This view and every view below it. */
fun View.descendants(): Sequence<View> =
    sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).descendants() } } ?: emptySequence())

private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

private fun SemanticsNode.texts(): List<String> =
    all().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) }

private fun Activity.nodes() = window.decorView.descendants().filterIsInstance<ViewRootForTest>().first().semanticsOwner.unmergedRootSemanticsNode.all()

/** Every text the activity's Compose screen shows. */
fun Activity.screenTexts(): List<String> = nodes().first().texts()

/** The innermost node that has the action and shows [label]. */
private fun Activity.nodeWith(label: String, hasAction: (SemanticsNode) -> Boolean) =
    nodes().last { hasAction(it) && label in it.texts() }

fun Activity.type(label: String, value: String) =
    nodeWith(label) { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(value))

fun Activity.click(label: String) = nodeWith(label) { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
