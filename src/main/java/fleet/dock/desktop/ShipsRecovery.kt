/*
 * Declares a one-method contract for saving state; no behavior is defined here.
 */
package fleet.dock.desktop

interface ShipsRecovery {
    fun saveState()
}
