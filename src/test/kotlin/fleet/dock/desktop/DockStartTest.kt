/*
 * Runs the bootstrap main class in a child JVM with the test's classpath, a fresh temporary user
 * home and a chosen render mode, then checks the exit code and markers in the log. Output and
 * errors go to one log file that is read after the process ends, so the markers are checked
 * without regard to order. Each test instance has its own home.
 */
package fleet.dock.desktop

import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Starts the dock as the README does, in a child JVM with a fresh home. */
class DockStartTest {
  private class Run(val exitCode: Int, val output: String)

  private val home: Path = Files.createTempDirectory("dock-home")

  /**
   * A null render mode leaves the noria.render.mode property unset. The distribution directory
   * comes before the dock's own arguments.
   */
  private fun start(vararg args: String, renderMode: String? = "headless", distribution: String = "stubs/distribution"): Run {
    val log = Files.createTempFile("dock", ".log")
    val command = listOfNotNull(
      Path.of(System.getProperty("java.home"), "bin", "java").toString(),
      "-Duser.home=$home",
      renderMode?.let { "-Dnoria.render.mode=$it" },
      "-cp", System.getProperty("java.class.path"),
      "fleet.dock.bootstrap.BootstrapKt", distribution,
    ) + args
    val process = ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start()
    /**
     * The run gets two minutes, and the test fails if the process has not ended by then.
     */
    assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the dock did not end")
    return Run(process.exitValue(), log.readText())
  }

  @Test
  fun `a headless start runs the chain to the licence refusal and exits with 0`() {
    val run = start()
    // The licence is refused, which quits the dock normally, so the exit code is 0.
    assertEquals(0, run.exitCode, run.output)
    listOf("take off", "dockMetadata: done", "localStorage: done", "keychain: acquired", "windowManager: acquired", "Event loop started",
           "FUS lifecycle/app.start", "span mergedContext", "Dock API 1.0.0", "License agreement wasn't accepted").forEach {
      assertTrue(it in run.output, "missing '$it' in\n${run.output}")
    }
  }

  @Test
  fun `a skiko start goes through the skiko window manager`() {
    val run = start(renderMode = "skiko")
    assertEquals(0, run.exitCode, run.output)
    assertTrue("span windowManager.init" in run.output && "span windowManager.warmup" in run.output, run.output)
    assertTrue("License agreement wasn't accepted" in run.output, run.output)
  }

  @Test
  fun `an unsupported render mode reaches the error report and exits with 127`() {
    val run = start(renderMode = null)
    // Without a render mode the start fails and goes through the error report, whose message
    // carries the failed to start text.
    assertEquals(127, run.exitCode, run.output)
    assertTrue("failed to start: Unsupported noria.render.mode" in run.output, run.output)
  }

  @Test
  fun `a required post-installation registers the URL handler and goes on headless`() {
    // With a required post-installation, the same missing render mode no longer fails, and the
    // dock goes on headless.
    val run = start("--postInstallation=required", renderMode = null)
    assertEquals(0, run.exitCode, run.output)
    val entry = home.resolve(".local/share/applications/dock-url-handler.desktop")
    // install writes the entry only on Linux and returns early on other systems.
    assertTrue(entry.exists(), run.output)
    val text = entry.readText()
    // The Exec line repeats the child's own command with the post-installation argument filtered
    // out.
    assertTrue("Exec=" in text && "fleet.dock.bootstrap.BootstrapKt" in text && "--postInstallation" !in text, text)
    assertTrue("MimeType=x-scheme-handler/dock;" in text, text)
    assertTrue("FUS disabled" in run.output && "License agreement wasn't accepted" in run.output, run.output)
  }

  @Test
  fun `an optional post-installation registers nothing`() {
    val run = start("--postInstallation=optional", renderMode = null)
    assertEquals(0, run.exitCode, run.output)
    assertFalse(home.resolve(".local/share/applications").exists())
  }

  @Test
  fun `the AppCDS class list run loads classes and exits without starting the dock`() {
    val run = start("--generateAppCdsClassList")
    assertEquals(0, run.exitCode, run.output)
    val count = Regex("Loaded classes count: (\\d+)").find(run.output)?.groupValues?.get(1)?.toInt()
    assertTrue(count != null && count > 0, run.output)
    assertFalse("Event loop started" in run.output, run.output)
  }

  @Test
  fun `a second dock leaves a request and ends without running the startup`() {
    val lock = home.resolve(".dock").createDirectories().resolve("dock.lock")
    // This JVM holds the lock, so the child finds the dock lock taken and acts as a second
    // instance.
    FileChannel.open(lock, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
      channel.lock().use {
        val run = start("notes.txt")
        assertEquals(0, run.exitCode, run.output)
        assertTrue("Event loop exit requested" in run.output, run.output)
        assertFalse("Event loop started" in run.output || "License agreement" in run.output, run.output)
        // The second instance leaves its arguments in an .args file beside the lock.
        assertTrue(Files.list(lock.parent).anyMatch { it.fileName.toString().endsWith(".args") && it.readText() == "notes.txt" })
      }
    }
  }
}
