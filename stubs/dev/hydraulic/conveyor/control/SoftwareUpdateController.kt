// Stand-in for the update engine's API, which an installed app's launcher provides; it is not that
// engine. Its update site is the URL in the app.updateSite property: a plain text file holding the
// newest version.
package dev.hydraulic.conveyor.control

import java.net.URI

class SoftwareUpdateController private constructor(private val updateSite: String) {
    enum class Availability { AVAILABLE }

    /** The installed version, as the launcher passes it. */
    val currentVersion: String? get() = System.getProperty("app.version")

    /** Read anew from the update site at each call; a site that cannot be read throws. */
    val currentVersionFromRepository: String get() = URI(updateSite).toURL().readText().trim()

    fun canTriggerUpdateCheckUI() = Availability.AVAILABLE

    /** Stands for the host's update window, which is not rebuilt here. */
    fun triggerUpdateCheckUI() = println("Update available: $currentVersion installed, $currentVersionFromRepository on the update site")

    companion object {
        /** Null when no update site is set. */
        @JvmStatic
        fun getInstance() = System.getProperty("app.updateSite")?.let { SoftwareUpdateController(it) }
    }
}
