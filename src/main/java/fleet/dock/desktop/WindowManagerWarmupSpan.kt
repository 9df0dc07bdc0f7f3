/*
 * Runs a window manager's warmup as a function call, recorded inside a tracing span named
 * windowManager.warmup.
 */
package fleet.dock.desktop

import fleet.tracing.span

import noria.windowManagement.impl.skiko.AwtSkikoWindowManager

internal class WindowManagerWarmupSpan(private val windowManager: AwtSkikoWindowManager) : () -> Unit {
  override fun invoke() {
    span("windowManager.warmup") {
      windowManager.warmup()
    }
  }
}
