package fleet.dock.desktop

import java.awt.GraphicsEnvironment
import javax.swing.JOptionPane

/**
 * Shows why the dock could not start: a dialog where there is a display, returning once it is
 * closed, else standard error.
 */
fun showDockErrorAndWait(dockVersion: String, ex: Throwable) {
  val message = "Dock $dockVersion failed to start: ${ex.message ?: ex::class.java.name}"
  if (GraphicsEnvironment.isHeadless()) {
    System.err.println(message)
    ex.printStackTrace()
  }
  else {
    JOptionPane.showMessageDialog(null, "$message\n\n${ex.stackTraceToString().lines().take(20).joinToString("\n")}", "Dock $dockVersion", JOptionPane.ERROR_MESSAGE)
  }
}
