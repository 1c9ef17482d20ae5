/*
 * Gives tests a handle on a running MainActivity. The constructor resets Compose's shared
 * dispatcher, starts the API stub, stores the tokens and launches the activity. pump advances the
 * main looper by one frame and lays out the Compose root, and texts, click and toggle read and act
 * on its semantics tree. Tests wait with waitUntil or waitFor after steps that need the network,
 * then call close to stop the activity and the stub.
 */
package de.valvitor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import clubapi.ClubApiStub
import de.valvitor.repositories.AuthRepository
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the club API stand-in and the real MainActivity signed in as an earlier sign-in would have left
 * it, and reads and drives the Compose screen through its semantics (Compose ui-test is not served).
 */
class ScreenDriver(token: String?, refreshToken: String? = null, route: String? = null, val server: ClubApiStub = ClubApiStub()) {
    val controller: ActivityController<MainActivity>

    init {
        // Compose keeps one AndroidUiDispatcher per process, with the first test's Choreographer and,
        // when a test ended with a dispatch pending, flags that hold back all later ones. Robolectric
        // renews the Choreographer and drops the pending messages for each test.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        ReflectionHelpers.setField(dispatcher, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
        // The system property makes apiUrl send every call to the address the stub returns.
        System.setProperty("valvitor.apiBaseUrl", server.start(Integer.getInteger("valvitor.port", 0)))
        // putString with null removes the key, so a null token leaves the app signed out; commit
        // makes the tokens visible before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(AuthRepository.PREFS, Context.MODE_PRIVATE).edit()
            .putString(AuthRepository.KEY_TOKEN, token)
            .putString(AuthRepository.KEY_REFRESH_TOKEN, refreshToken)
            .commit()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_NOTIFICATION_ROUTE, route)
        // setup runs create, start, postCreate, resume and visible, so the screen is composing
        // when the constructor returns.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    val activity: Activity get() = controller.get()

    /**
     * Searches the view tree depth first for the first view that is a Compose root; it gives null
     * before content is set.
     */
    private fun root(view: View = activity.window.decorView): RootForTest? =
        view as? RootForTest ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }

    @OptIn(ExperimentalComposeUiApi::class)
    fun pump() {
        // 16 ms is about one frame at 60 Hz; idleFor runs the main looper's tasks that fall due in
        // that time, including Choreographer frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // Measuring and laying out brings the semantics tree up to date for the next read.
        root()?.measureAndLayoutForTest()
    }

    private fun nodes(): List<SemanticsNode> {
        // A pre-order walk keeps nodes in tree order, which toggleOf relies on for "before" and
        // "after".
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        // The unmerged tree keeps each Text as its own node, so a label is found even inside a
        // clickable row.
        return root()?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }.orEmpty()
    }

    /**
     * A node with several text parts yields one string joined with ", ".
     */
    private fun textOf(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

    fun texts(): List<String> = nodes().mapNotNull(::textOf)

    fun waitUntil(what: String, condition: () -> Boolean): ScreenDriver {
        // Ten seconds of wall time; each round pumps a frame and sleeps 10 ms so the stub's thread
        // can answer.
        val end = System.nanoTime() + Duration.ofSeconds(10).toNanos()
        while (!condition()) {
            // The failure message lists the screen's texts, to show what appeared instead.
            check(System.nanoTime() < end) { "$what did not happen; the screen shows ${texts()}" }
            pump()
            Thread.sleep(10)
        }
        return this
    }

    /**
     * Matches part of a text, whereas click and toggle need the whole text.
     */
    fun waitFor(text: String) = waitUntil("'$text' shown") { texts().any { it.contains(text) } }

    /**
     * The notification-time heading shows that the settings screen has loaded.
     */
    fun waitUntilLoaded() = waitFor("Benachrichtigungszeit")

    /** Clicks the nearest clickable node at or above the node that shows [text]. */
    fun click(text: String) {
        // first throws when no node shows exactly this text.
        var node: SemanticsNode? = nodes().first { textOf(it) == text }
        // Climbing through parents finds the clickable row or button that holds a plain Text
        // label.
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        pump()
    }

    /** The switch or checkbox nearest to the label [text]: after it, or before it for a team's checkbox. */
    private fun toggleOf(text: String, before: Boolean): SemanticsNode {
        val all = nodes()
        val index = all.indexOfFirst { textOf(it) == text }
        // before = true walks backwards from the label, nearest first; otherwise the walk goes
        // forward from the label itself. For nodes [checkbox, "Herren I", switch], before picks
        // the checkbox and after picks the switch.
        val candidates = if (before) all.subList(0, index).reversed() else all.drop(index)
        return candidates.first { SemanticsProperties.ToggleableState in it.config }
    }

    fun isOn(text: String, before: Boolean = false) =
        toggleOf(text, before).config[SemanticsProperties.ToggleableState] == ToggleableState.On

    fun toggle(text: String, before: Boolean = false) {
        // The toggle is done by invoking the node's click action, then one frame is pumped.
        toggleOf(text, before).config[SemanticsActions.OnClick].action!!.invoke()
        pump()
    }

    fun close() {
        // The activity goes through pause, stop and destroy in that order, then the stub is
        // stopped.
        controller.pause().stop().destroy()
        server.stop()
    }
}
