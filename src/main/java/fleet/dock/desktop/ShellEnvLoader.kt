/*
 * Loads the shell environment from the printenv file of the distribution layout, anew on each
 * call.
 */
package fleet.dock.desktop

import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.ShellEnv
import fleet.dock.impl.loadShellEnvironment

internal class ShellEnvLoader(private val distributionLayout: FleetDistributionLayout) {
  suspend operator fun invoke(): ShellEnv {
    return loadShellEnvironment(distributionLayout.printenvFile())
  }
}
