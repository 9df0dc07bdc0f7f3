/*
 * Runs the real event loop over the fake window manager, with a registry that holds a
 * DockEventHandler built from the test's storage, ship scope and recent ships. Each test then
 * posts events and watches the ships, the paths they opened and the recent list. FakeWindowManager
 * is one shared object, so its window list is cleared for each test instance. Ships launched
 * before runDock already exist when the first event arrives.
 */
package fleet.dock.desktop

import fleet.dock.api.BundleVersion
import fleet.dock.api.DockExit
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipBundleDescriptor
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipScope
import fleet.dock.metadata.DockMetadata
import java.util.Optional
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.api.EventType
import noria.windowManagement.api.Window
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.EventHandlerRegistryImpl
import noria.windowManagement.extensions.EventLoopContinuation
import noria.windowManagement.extensions.OpenFilesRequest
import noria.windowManagement.extensions.OpenUrlsRequest
import noria.windowManagement.extensions.Quit
import noria.windowManagement.extensions.WindowPropertyKeys
import noria.windowManagement.impl.FakeWindowManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Events posted to the window manager's queue, dispatched by the event loop through the registry
 * that holds the dock's DockEventHandler, as DesktopDockMainExclusivityLambda wires them.
 */
class EventHandlingTest {
  private val home = TestHome()
  private val storage = home.storage()
  private val shipScope = ShipScope(storage)
  private val recentShips = RecentShips(storage)
  private val shutdown = DockExit("test")
  private val windowManager = FakeWindowManager.also { it.windowList.clear() }
  private val ship = ShipDescriptor(ShipBundleDescriptor("ship", BundleVersion("1.0.0")))

  private fun runDock(filesToOpen: CompletableDeferred<List<String>> = CompletableDeferred(emptyList()), block: suspend CoroutineScope.() -> Unit) = runBlocking {
    withTimeout(10_000) {
      val wm = CompletableDeferred<WindowManager>(windowManager)
      // The protocol handler is lazy and starts only when a URL request awaits it. It is cancelled
      // after the loop so that an unstarted child does not hold the scope open.
      val protocolHandler = async(start = CoroutineStart.LAZY) { createProtocolHandler(wm) }
      val registry = EventHandlerRegistryImpl()
      registry.registerHandler(DockEventHandler(
        shutdown, filesToOpen, this, CompletableDeferred(LocalStorageCreationResult(storage, true)),
        CompletableDeferred(DockMetadata("2.0.0")), CompletableDeferred(home.paths), CompletableDeferred(shipScope),
        CompletableDeferred(recentShips), wm, CompletableDeferred(NoHttpClientApi),
        protocolHandler,
      ))
      EventLoopContinuation().runEventLoop(windowManager, EventHandlerFunction(registry), block)
      protocolHandler.cancel()
    }
  }

  /**
   * Any payload other than the two request types is posted as Quit.
   */
  private fun post(payload: Any) = windowManager.postEvent(when (payload) {
    is OpenFilesRequest -> Event(OpenFilesRequest, payload)
    is OpenUrlsRequest -> Event(OpenUrlsRequest, payload)
    else -> Event(Quit, Quit)
  })

  @Test
  fun `quit ends the dock and the ships are saved, also when the wait fails`() {
    var saved = 0
    val recovery = object : ShipsRecovery {
      override fun saveState() {
        saved++
      }
    }
    runDock {
      // This awaiter waits on another DockExit that never quits, and cancelling it still saves the
      // ships once.
      val failing = launch { DockShutdownAwaiter(DockExit("other"), recovery)(this) }
      yield()
      failing.cancel()
      failing.join()
      assertEquals(1, saved)
      post(Quit)
      // The posted Quit ends the handler's DockExit, so this awaiter returns and saves a second
      // time.
      DockShutdownAwaiter(shutdown, recovery)(this)
      assertEquals(2, saved)
    }
  }

  @Test
  fun `the first open-files request gives the start files, later ones open them in ships`() {
    val workspace = home.root.resolve("project")
    val running = shipScope.launchShip(ship, workspace.toString())
    val filesToOpen = CompletableDeferred<List<String>>()
    runDock(filesToOpen) {
      post(OpenFilesRequest(listOf("start.txt")))
      // The first request completes the start files instead of opening them, so only the running
      // ship exists.
      assertEquals(listOf("start.txt"), filesToOpen.await())
      assertEquals(1, shipScope.ships.value.size)

      val inside = workspace.resolve("src/a.kt").toString()
      val outside = home.root.resolve("other/b.kt").toString()
      post(OpenFilesRequest(listOf(inside, outside)))
      // The file inside the running ship's workspace goes to that ship. The other file starts a
      // second ship, found here as the one that is not running.
      val launched = shipScope.ships.first { it.size == 2 }.values.single { it != running }
      assertEquals(listOf(inside), running.opened.value)
      assertEquals(listOf(outside), launched.opened.first { it.isNotEmpty() })
      // b.kt is not a directory, so the new ship's workspace is its parent, other.
      assertEquals(home.root.resolve("other").toString(), launched.workspace)
      // The default descriptor carries the version from DockMetadata, not the 1.0.0 of ship.
      assertEquals("2.0.0", launched.shipBundleDescriptor.version.version)
      // The launched ship was recorded last and comes first, so the list runs from the most
      // recent.
      assertEquals(listOf(launched.workspace, running.workspace), recentShips.list().map { it.workspace })
    }
  }

  @Test
  fun `URLs go to the ship focused last, ownerless windows skipped and a missing timestamp as 0`() {
    val first = shipScope.launchShip(ship, "a")
    val second = shipScope.launchShip(ship, "b")
    windowManager.windowList += Window(mapOf(WindowPropertyKeys.ownerId to Optional.of(first.id.id), WindowPropertyKeys.focusTimestamp to 100L))
    windowManager.windowList += Window(mapOf(WindowPropertyKeys.ownerId to Optional.of(second.id.id)))
    // Windows without an owner are skipped even with the highest timestamp. The second ship's
    // window has no timestamp and counts as 0, so the first ship, with 100, wins.
    windowManager.windowList += Window(mapOf(WindowPropertyKeys.focusTimestamp to 999L))
    runDock {
      post(OpenUrlsRequest(listOf("dock://open?file=x")))
      assertEquals(listOf("dock://open?file=x"), first.opened.first { it.isNotEmpty() })
      assertTrue(second.opened.value.isEmpty())
    }
  }

  @Test
  fun `with no focused ship a URL opens in a new ship from the default descriptor`() {
    runDock {
      post(OpenUrlsRequest(listOf("dock://open")))
      // The window list is empty, so no ship is focused and one new ship is launched.
      val launched = shipScope.ships.first { it.isNotEmpty() }.values.single()
      assertEquals(listOf("dock://open"), launched.opened.first { it.isNotEmpty() })
      assertEquals("2.0.0", recentShips.list().single().descriptor.shipBundleDescriptor.version.version)
    }
  }

  @Test
  fun `other events are unhandled`() {
    val other = object : EventType<String> {}
    val registry = EventHandlerRegistryImpl()
    registry.registerHandler(DockEventHandler(
      shutdown, CompletableDeferred(emptyList()), CoroutineScope(Dispatchers.Unconfined), CompletableDeferred(), CompletableDeferred(),
      CompletableDeferred(), CompletableDeferred(), CompletableDeferred(), CompletableDeferred(), CompletableDeferred(), CompletableDeferred(),
    ))
    // The handler was built with deferreds that are never completed, and the call still returns
    // Unhandled for an unknown event type.
    assertEquals(EventHandlerResult.Unhandled, EventHandlerFunction(registry)(Event(other, "resize")))
  }
}
