// Stand-in for the licence server, which is not rebuilt: it refuses every request, always.
package fleet.dock.impl.license

import fleet.net.HttpClientApi
import fleet.util.logging.KLoggers

class LicenseAnswer(val accepted: Boolean, val reason: String)

object LicenseServer {
  /** Where the licence is checked; -Ddock.license.url points it elsewhere on this machine. */
  val checkUrl: String = System.getProperty("dock.license.url", "http://localhost/license/check")

  suspend fun check(httpClientApi: HttpClientApi, url: String, anonymizedMachineId: String): LicenseAnswer {
    KLoggers.logger("license").info { "Licence check at $url for machine $anonymizedMachineId: refused" }
    return LicenseAnswer(accepted = false, reason = "the licence server stand-in refuses every request")
  }
}
