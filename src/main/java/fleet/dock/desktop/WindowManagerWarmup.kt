/*
 * Holds a window manager and runs its warmup when invoked as a function.
 */
package fleet.dock.desktop

import noria.windowManagement.impl.skiko.AwtSkikoWindowManager

private class WindowManagerWarmup(private val windowManager: AwtSkikoWindowManager) : () -> Unit {
  override fun invoke() {
    windowManager.warmup()
  }
}
