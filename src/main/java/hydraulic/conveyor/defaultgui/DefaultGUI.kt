/*
 * Builds and runs a small fixed-size SWT window that shows the app icon, its name, version and
 * vendor, where the command line tools live, and buttons for adding them to the shell PATH and
 * checking for updates. App details come from JVM system properties read once when the object is
 * first used, with fallbacks for running outside a packaged app. main creates the display, scales
 * the icon on non-macOS screens, builds the right-hand column through makeRightColumn, sizes and
 * centres the shell, then runs the SWT event loop until the window is closed. Button handlers call
 * addToPath and messageBox on the UI thread, and the update check hands its result back to that
 * thread with asyncExec.
 */
package hydraulic.conveyor.defaultgui

import dev.hydraulic.conveyor.control.SoftwareUpdateController
import dev.hydraulic.conveyor.control.SoftwareUpdateController.Availability
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import kotlin.system.exitProcess
import org.eclipse.swt.SWT
import org.eclipse.swt.events.SelectionListener
import org.eclipse.swt.graphics.Color
import org.eclipse.swt.graphics.Font
import org.eclipse.swt.graphics.GC
import org.eclipse.swt.graphics.Image
import org.eclipse.swt.graphics.ImageData
import org.eclipse.swt.internal.cocoa.OS
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.layout.RowLayout
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Display
import org.eclipse.swt.widgets.Label
import org.eclipse.swt.widgets.MessageBox
import org.eclipse.swt.widgets.Shell

/**
 * Default app window: icon, name, version and vendor, plus buttons for shell integration and update checks.
 */
object DefaultGUI {
    private val isMac = System.getProperty("os.name").lowercase().startsWith("mac")
    private val fsname = System.getProperty("app.fsname", "testapp")
    private val title = System.getProperty("app.displayName", fsname)
    private val version = System.getProperty("app.version", "1.0")
    private val vendor = System.getProperty("app.vendor", "")
    /**
     * Worked out again on every read: with app.dir set it points at the packaged 256px icon,
     * otherwise at a relative path for running outside a package.
     */
    private val iconPath: String
        get() = System.getProperty("app.dir")?.let { "$it/app-icon-256.png" }
            ?: "../../packaging/images/hydraulic-icon-rounded-256.png"
    /**
     * Sibling folder of app.dir that holds the binaries, e.g. the default
     * /Test/Conveyor.app/Contents/Resources normalizes to /Test/Conveyor.app/Contents/MacOS on
     * macOS.
     */
    private val pathToBinaries = Path.of(System.getProperty("app.dir", "/Test/Conveyor.app/Contents/Resources"))
        .resolve(if (isMac) "../MacOS" else "../bin").normalize().toString()

    /**
     * Rounds to the nearest pixel, e.g. 256 at factor 1.5 gives 384.
     */
    private fun Int.scaleDpi(factor: Double) = (this * factor).roundToInt()

    /**
     * Builds three stacked blocks inside one grid column (name and version, tool location,
     * buttons), with a grabbing spacer between the second and third.
     */
    private fun makeRightColumn(shell: Shell, display: Display): Composite {
        val right = Composite(shell, SWT.NONE).apply { layout = GridLayout() }
        Composite(right, SWT.TOP).apply {
            layout = GridLayout(1, false).apply { marginWidth = 0 }
            val font = Font(display, display.systemFont.fontData.first().name, 40, SWT.BOLD)
            Composite(this, SWT.TOP).apply {
                layout = RowLayout()
                Label(this, SWT.TOP).apply {
                    // Drops a leading vendor name so it is not shown twice, e.g. title "Foo Bar"
                    // with vendor "Foo" shows "Bar".
                    text = title.removePrefix(vendor).trim()
                    setFont(font)
                }
                Label(this, SWT.TOP).apply {
                    text = " $version"
                    setFont(font)
                    foreground = if (isMac) {
                        // Half-transparent title colour on macOS.
                        Color(display, display.getSystemColor(SWT.COLOR_TITLE_FOREGROUND).rgb, 128)
                    } else {
                        Color(display, 160, 160, 160)
                    }
                }
            }
            Label(this, SWT.TOP).apply {
                text = vendor
                setFont(Font(display, display.systemFont.fontData.first().name, 20, SWT.NORMAL))
            }
        }
        Composite(right, SWT.TOP).apply {
            layout = GridLayout(1, false).apply { marginWidth = 0 }
            layoutData = GridData(SWT.LEFT, SWT.TOP, true, false).apply { if (isMac) verticalIndent = 25 }
            if (isMac) {
                Label(this, SWT.NONE).text = "Command line tools can be found in:"
                Label(this, SWT.NONE).text = pathToBinaries
            } else {
                // File name of the running executable, so the window's own launcher is left out of
                // the tool list.
                val mainDriver = Path.of(ProcessHandle.current().info().command().get()).fileName.toString()
                val label = Label(this, SWT.NONE)
                // On non-macOS pathToBinaries already ends in bin, so this resolves to that same
                // folder; only *.exe files are listed and the launcher is dropped by a
                // case-insensitive name match.
                val drivers = Path.of(pathToBinaries, "..", "bin").let { pathToBin ->
                    Files.newDirectoryStream(pathToBin, "*.exe").use { it.toList() }
                }.map { it.fileName.toString() }
                    .filterNot { it.equals(mainDriver, ignoreCase = true) }
                label.text = "Command line tools are on your console path:\n\n" +
                drivers.joinToString("\n") { "\u2022 $it" }
            }
        }
        // Fills the remaining space so the buttons end up at the bottom.
        val spacer = Composite(right, SWT.NONE)
        // Grabbing vertical space pushes the button row to the bottom of the column.
        spacer.layoutData = GridData(SWT.LEFT, SWT.TOP, true, true)
        Composite(right, SWT.TRAIL or SWT.BOTTOM).apply {
            layout = GridLayout(2, false)
            layoutData = GridData(SWT.TRAIL, SWT.BOTTOM, true, false)
            if (isMac) {
                Button(this, SWT.PUSH).apply {
                    text = "Add to shell path"
                    addSelectionListener(SelectionListener.widgetSelectedAdapter {
                        addToPath(shell)
                        // Disabled after a click, so the PATH line is not appended again in this
                        // session.
                        isEnabled = false
                    })
                    layoutData = GridData(SWT.TRAIL, SWT.TOP, false, false)
                }
            }
            Button(this, SWT.PUSH).apply {
                // Kept in a local so the handlers can put the caption back after it shows "Working
                // ...".
                val text = "Check for updates"
                this.text = text
                val controller = SoftwareUpdateController.getInstance()
                // Without a controller, or when the update check UI is unavailable, the button
                // stays visible but disabled.
                if (controller != null && controller.canTriggerUpdateCheckUI() == Availability.AVAILABLE) {
                    addSelectionListener(SelectionListener.widgetSelectedAdapter {
                        isEnabled = false
                        this.text = "Working ..."
                        // The version comparison runs on a background thread; every widget change
                        // is posted back with asyncExec, since SWT widgets may only be touched on
                        // the UI thread.
                        thread {
                            try {
                                display.asyncExec(
                                    if (controller.currentVersionFromRepository != controller.currentVersion) {
                                        controller.triggerUpdateCheckUI()
                                        Runnable { this.text = text; isEnabled = true }
                                    } else {
                                        Runnable {
                                            this.text = text
                                            isEnabled = true
                                            messageBox(shell, "You are fully up to date.")
                                        }
                                    }
                                )
                            } catch (e: Exception) {
                                // Any failure restores the button and reports the exception text
                                // in an error box.
                                display.asyncExec {
                                    this.text = text
                                    isEnabled = true
                                    messageBox(shell, e.toString(), isError = true)
                                }
                            }
                        }
                    })
                } else {
                    isEnabled = false
                }
                layoutData = GridData(SWT.TRAIL, SWT.TOP, false, false).apply {
                    if (!isMac) {
                        widthHint = 160
                        heightHint = 30
                    }
                }
                // On macOS this button is the shell default, so Return triggers an update check.
                if (isMac) {
                    shell.defaultButton = this
                    forceFocus()
                }
            }
        }
        return right
    }

    private fun addToPath(shell: Shell) {
        if (isMac) {
            val userShell = System.getenv("SHELL")
            // Ask the user's shell for its PATH.
            val process = ProcessBuilder(userShell, "-c", "echo \$PATH").start()
            // Reads the PATH the user's login shell reports, which can differ from this process's
            // environment.
            when (val rc = process.waitFor()) {
                0 -> {
                    // Only the first output line is split on ':' and matched exactly, so a path
                    // with a trailing slash counts as missing.
                    val pathEntries = process.inputStream.bufferedReader().readLine().split(':')
                    if (pathToBinaries !in pathEntries) {
                        // A shell path containing "bash" gets ~/.bashrc, any other shell gets
                        // ~/.zshenv; the file is created if absent and appended to.
                        val configFile = if ("bash" in userShell!!) ".bashrc" else ".zshenv"
                        val configPath = Path.of(System.getProperty("user.home"), configFile)
                        Files.newOutputStream(configPath, StandardOpenOption.APPEND, StandardOpenOption.CREATE).writer().use { writer ->
                            writer.appendLine()
                            writer.appendLine("export PATH=\"\$PATH:$pathToBinaries\"")
                        }
                        messageBox(
                                shell,
                                "A \$PATH update has been added to the bottom of your ~/$configFile file." +
                                        " Try opening a new terminal tab and executing '$fsname'"
                        )
                    } else {
                        messageBox(shell, "$pathToBinaries is already in your \$PATH")
                    }
                }

                else -> throw IllegalStateException("Couldn't read PATH ($rc)")
            }
        } else {
            // addToPath is only meant for macOS, where the only button calling it is added;
            // elsewhere it throws IllegalStateException.
            error("Check failed.")
        }
    }

    /**
     * MessageBox.open blocks until the user dismisses the box.
     */
    private fun messageBox(shell: Shell, msg: String, isError: Boolean = false) {
        MessageBox(shell, (if (isError) SWT.ICON_ERROR else SWT.ICON_INFORMATION) or SWT.OK).also { mb ->
            mb.message = msg
            mb.open()
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val display = Display()

        // macOS keeps the icon at 256 points; elsewhere the factor is the mean DPI over 96, e.g.
        // 144 by 144 DPI gives (144 + 144) / 96 * 0.5 = 1.5.
        val iconScaleFactor = if (isMac) {
            1.0
        } else {
            val dpi = display.dpi
            // Scale relative to the standard 96 DPI, averaged over both axes.
            (dpi.x + dpi.y) / 96.0 * 0.5
        }


        // Calls SWT's internal Cocoa OS class through reflection, passing the system dark
        // appearance flag to setTheme.
        if (isMac) {
            // Follow the system's dark mode setting.
            OS::class.java.getMethod("setTheme", Boolean::class.java)
                .invoke(null, OS::class.java.getMethod("isSystemDarkAppearance").invoke(null))
        }

        val shell = Shell(display, SWT.TITLE or SWT.CLOSE)

        val iconData = ImageData(iconPath)
        // The icon must be square and 256 pixels wide; the second check reports the actual width.
        check(iconData.width == iconData.height)
        check(iconData.width == 256) { iconData.width }
        var image = Image(display, iconData)

        // Scaling takes place before the shell.pack() operation
        if (iconScaleFactor != 1.0) {
            val width = image.bounds.width.scaleDpi(iconScaleFactor)
            val height = image.bounds.height.scaleDpi(iconScaleFactor)
            val scaledImage = Image(display, width, height)
            val gc = GC(scaledImage, SWT.NONE)
            gc.antialias = SWT.ON
            gc.interpolation = SWT.HIGH
            gc.drawImage(image, 0, 0, image.bounds.width, image.bounds.height, 0, 0, width, height)
            gc.dispose()
            image.dispose()
            image = scaledImage
        }
        
        shell.setText(title)

        // Height of the title bar, which has to be added to the window height.
        val titleTrimSize = if (isMac) -shell.computeTrim(0, 0, image.bounds.width, image.bounds.height).y else 0

        val imageMargin = if (isMac) 10 else 0
        Label(shell, SWT.CENTER).apply {
            setImage(image)
            setBounds(imageMargin, imageMargin, image.bounds.width, image.bounds.height)
        }
        val right = makeRightColumn(shell, display)
        // On macOS with a 256px icon the column starts at 10 + 256 + 20 = 286.
        val rightColX = imageMargin + image.bounds.width + 20
        // Width is measured at the icon height less the margin, e.g. 256 - 10 = 246 on macOS.
        val rightColWidth = right.computeSize(SWT.DEFAULT, image.bounds.height - imageMargin, true).x
        val rightColHeight = (image.bounds.height - imageMargin)
        right.setBounds(rightColX, imageMargin, rightColWidth + 20, rightColHeight + titleTrimSize)

        // Window width is the column start plus its measured width plus a 20px right gap.
        val winWidth = rightColX + rightColWidth + 20
        val contentHeight = image.bounds.height
        val winHeight = contentHeight + titleTrimSize
        val monitorBounds = display.primaryMonitor.bounds
        // Centres the window on the primary monitor, using the content height without the title
        // bar.
        shell.setBounds((monitorBounds.width / 2) - (winWidth / 2), (monitorBounds.height / 2) - (contentHeight / 2), winWidth, winHeight)
        // Equal minimum and maximum sizes keep the macOS window from being resized.
        if (isMac) {
            shell.setMaximumSize(shell.bounds.width, shell.bounds.height)
            shell.setMinimumSize(shell.bounds.width, shell.bounds.height)
        }
        shell.pack()
        // A binaries path containing AppTranslocation makes the app show the message and exit with
        // code 0 before the window opens.
        val badLaunch = pathToBinaries.contains("AppTranslocation")
        if (badLaunch) {
            messageBox(shell,
                "Please move the app folder to /Applications or ~/Applications, " +
                        "as otherwise shell integration and auto-updates won't work.")
            exitProcess(0)
        }
        shell.open()
        // Standard SWT loop: dispatch pending events, sleep when none are queued, until the shell
        // is closed.
        while (!shell.isDisposed) {
            if (!display.readAndDispatch()) display.sleep()
        }
        display.dispose()
    }
}
