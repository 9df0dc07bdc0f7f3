/*
 * Tests the dock's start-up: the licence step, reopening ships across starts, the no-ship
 * watchdog, the version the stats ping reports, and how ship descriptor problems reach the
 * supervisor ship. Each test builds its docks over one TestHome, so successive starts inside a
 * test share its local storage and see what earlier starts wrote. A Start holds the exit and the
 * two deferreds one dock start is given, which a test awaits or checks after the start ends.
 */
package fleet.dock.desktop

import fleet.dock.api.BundleVersion
import fleet.dock.api.DockExit
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipBundleDescriptor
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.impl.ExpiredShipHandler
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShipCompatibilityHandler
import fleet.dock.impl.UnverifiedShipHandler
import fleet.dock.impl.fus.MachineIdManager
import fleet.dock.metadata.DockMetadata
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import noria.windowManagement.api.WindowManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LicenceAndStartupTest {
  /**
   * JUnit makes a new instance per test method by default, so each test gets its own temporary
   * home.
   */
  private val home = TestHome()
  private val storage = home.storage()

  private fun descriptor(version: String) = ShipDescriptor(ShipBundleDescriptor("ship", BundleVersion(version)))

  /**
   * Use a fresh Start for every dock start, because a DockExit stays quitting once quit is called.
   */
  private class Start(val shutdown: DockExit = DockExit("test")) {
    val shipScopeDeferred = CompletableDeferred<ShipScope>()
    val recentShipsDeferred = CompletableDeferred<RecentShips>()
  }

  /**
   * The arguments are positional, and the command-line args are passed twice: once as an array and
   * once as an already completed deferred.
   */
  private fun dockApi(start: Start, vararg args: String) = DockApiImpl(
    storage, start.shipScopeDeferred, start.recentShipsDeferred, MachineIdManager::getAnonymizedMachineId, "global", NoHttpClientApi,
    "1.0.0", { it }, start.shutdown, arrayOf(*args), CompletableDeferred(arrayOf(*args)), RunMode.Default,
    CompletableDeferred(emptyList()), CompletableDeferred(FleetProtocolHandlerDesktop(object : WindowManager() {})),
  )

  @Test
  fun `the refused licence cancels the ship scope and recent ships and quits`() = runBlocking {
    val start = Start()
    val step = LicenseAgreementStep(
      CompletableDeferred(LocalStorageCreationResult(storage, true)), CompletableDeferred(DockMetadata("2.0.0")), CompletableDeferred(home.paths),
      start.shutdown, start.shipScopeDeferred, start.recentShipsDeferred, MachineIdManager::getAnonymizedMachineId, { it }, "1.0.0",
      arrayOf(), CompletableDeferred(arrayOf()), RunMode.Default, CompletableDeferred(emptyList()), CompletableDeferred(),
    )
    // NoHttpClientApi throws on any httpClient() call, so the step has to finish without making a
    // request.
    withContext(NoHttpClientApi) { step(this, ShipScope(storage), RecentShips(storage)) }
    // All three must hold: both deferreds cancelled rather than completed, and the exit requested.
    assertTrue(start.shipScopeDeferred.isCancelled && start.recentShipsDeferred.isCancelled && start.shutdown.isQuitting)
  }

  @Test
  fun `the ships running at shutdown are reopened on the next start unless files or URLs are asked for, which open instead`() = runBlocking {
    withTimeout(10_000) {
      val first = Start()
      val firstScope = ShipScope(storage)
      val firstRun = launch { dockApi(first).start(firstScope) }
      // Awaiting both deferreds makes sure the dock has published its scope before a ship is
      // launched into it.
      assertSame(firstScope, first.shipScopeDeferred.await())
      first.recentShipsDeferred.await()
      firstScope.launchShip(descriptor("1.0.0"), "/work/a")
      first.shutdown.quit()
      // join returns only after start has returned, so whatever the first run stores is written
      // before the second run begins.
      firstRun.join()

      val second = Start()
      val secondScope = ShipScope(storage)
      val secondRun = launch { dockApi(second).start(secondScope) }
      // This waits until the reopened ship appears, and the 10 s timeout bounds the wait.
      assertEquals(listOf("/work/a"), secondScope.ships.first { it.isNotEmpty() }.values.map { it.workspace })
      second.shutdown.quit()
      secondRun.join()

      val third = Start()
      val thirdScope = ShipScope(storage)
      // Completing the deferred ahead of time means the dock's own complete has no effect, and the
      // last assertion checks that firstScope stays its value.
      third.shipScopeDeferred.complete(firstScope)
      // Quitting before start lets start return after handling the arguments instead of waiting
      // for an exit.
      third.shutdown.quit()
      val workspace = home.root.resolve("workspace").toString()
      // This keeps a 5.0.0 default descriptor only when none is kept yet, and below both opened
      // ships are expected to carry 5.0.0.
      getDefaultShipDescriptor(storage, "5.0.0", home.paths, false)
      withContext(home.paths) { dockApi(third, "$workspace/readme.txt", "dock://open?x=1").start(thirdScope) }
      val ships = thirdScope.ships.value.values
      // The file's workspace is its folder, for example "<root>/workspace" for
      // "<root>/workspace/readme.txt", while the URL ship has no workspace.
      assertEquals(listOf(workspace, null), ships.map { it.workspace })
      assertEquals(listOf("5.0.0", "5.0.0"), ships.map { it.shipBundleDescriptor.version.version })
      assertEquals(listOf(listOf("$workspace/readme.txt"), listOf("dock://open?x=1")), ships.map { it.opened.value })
      // record puts the newest entry first, so the URL ship was recorded after the file's ship.
      assertEquals(listOf(null, workspace), RecentShips(storage).list().map { it.workspace })
      assertSame(firstScope, third.shipScopeDeferred.await())
    }
  }

  @Test
  fun `with --noDefaultWorkspace the dock quits after 60 s without ships, else it waits`() = runTest {
    val watched = Start()
    val watchedRun = launch { dockApi(watched, "--noDefaultWorkspace").start(ShipScope(storage)) }
    advanceTimeBy(59_000)
    assertFalse(watched.shutdown.isQuitting)
    // 59 s plus 2 s makes 61 s, which crosses the 60 s limit.
    advanceTimeBy(2_000)
    assertTrue(watched.shutdown.isQuitting)
    watchedRun.join()

    val unwatched = Start()
    val unwatchedRun = launch { dockApi(unwatched).start(ShipScope(storage)) }
    advanceTimeBy(3_600_000)
    assertFalse(unwatched.shutdown.isQuitting)
    unwatched.shutdown.quit()
    unwatchedRun.join()
  }

  @Test
  fun `the stats ping reports the highest running ship version, else the dock's`() = runBlocking {
    val scope = ShipScope(storage)
    // With no ship running, the dock's own version is reported.
    assertEquals("0.5.0", LatestShipVersionResolver(scope, "0.5.0")())
    scope.launchShip(descriptor("1.9.2"), "a")
    scope.launchShip(descriptor("1.10.0"), "b")
    // Compared as strings, "1.9.2" sorts above "1.10.0", so this expects a comparison number by
    // number.
    assertEquals("1.10.0", LatestShipVersionResolver(scope, "0.5.0")())
  }

  @Test
  fun `ship descriptor problems reach the supervisor ship`() = runBlocking {
    withTimeout(10_000) {
      val scope = ShipScope(storage)
      val ship = descriptor("1.0.0")
      supervisorShipApiContext(CompletableDeferred(scope), storage, "2.0.0", home.paths, true) { context ->
        val notBoolean = async { context[UnverifiedShipHandler]!!.processUnverifiedShipDescriptor(ShipId("s1"), ship) }
        val supervisor = scope.ships.first { it.isNotEmpty() }.values.single()
        assertTrue(supervisor.supervisor)
        val request = supervisor.launchProblems.first { it.isNotEmpty() }.single()
        assertEquals(listOf("unverified", "s1"), listOf(request.problem, request.shipId.id))
        assertEquals(ship, request.shipDescriptor)
        request.answer.complete("yes")
        assertEquals(false, notBoolean.await())

        val verified = async { context[UnverifiedShipHandler]!!.processUnverifiedShipDescriptor(ShipId("s1"), ship) }
        // Requests are appended, so each new one is found by list size and last().
        supervisor.launchProblems.first { it.size == 2 }.last().answer.complete(true)
        assertEquals(true, verified.await())

        val expired = launch { context[ExpiredShipHandler]!!.handleExpiredShipDescriptor(ShipId("s2"), ship) }
        val expiredRequest = supervisor.launchProblems.first { it.size == 3 }.last()
        assertEquals(listOf("expired", "s2"), listOf(expiredRequest.problem, expiredRequest.shipId.id))
        expiredRequest.answer.complete(Unit)
        expired.join()

        val incompatible = launch { context[ShipCompatibilityHandler]!!.handleIncompatibleShipDescriptor(ShipId("s3"), ship, "3.0") }
        val incompatibleRequest = supervisor.launchProblems.first { it.size == 4 }.last()
        assertEquals("incompatible", incompatibleRequest.problem)
        assertEquals(mapOf("currentApiVersion" to "3.0"), incompatibleRequest.params)
        incompatibleRequest.answer.complete(Unit)
        incompatible.join()
        // Only the supervisor runs, so handling these problems launched no other ship.
        assertEquals(1, scope.ships.value.size)
      }
    }
  }
}
