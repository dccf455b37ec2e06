package hydraulic.conveyor.defaultgui

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Display
import org.eclipse.swt.widgets.Event
import org.eclipse.swt.widgets.Label
import org.eclipse.swt.widgets.MessageBox
import org.eclipse.swt.widgets.Shell
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Starts DefaultGUI.main as the launcher does, with the install's details as system properties, on
 * a temporary app folder, and works its window from a second thread.
 */
class DefaultGUITest {
    companion object {
        private val root: Path = Files.createTempDirectory("defaultgui")
        private val appDir: Path = root.resolve("app")
        private val updateSite: Path = root.resolve("update-site.txt")

        @JvmStatic
        @BeforeAll
        fun install() {
            writeIcon(appDir, 256, 256)
            Files.createDirectories(root.resolve("bin"))
            for (name in listOf("one.exe", "two.exe", "notes.txt")) Files.writeString(root.resolve("bin/$name"), name)
            System.setProperty("app.dir", appDir.toString())
            System.setProperty("app.displayName", "Acme Widget")
            System.setProperty("app.version", "1.2.3")
            System.setProperty("app.vendor", "Acme")
        }

        fun writeIcon(dir: Path, width: Int, height: Int) {
            Files.createDirectories(dir)
            ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("app-icon-256.png").toFile())
        }

        fun <T : Any> waitFor(what: () -> T?): T {
            repeat(400) {
                what()?.let { if (it != false) return it }
                Thread.sleep(50)
            }
            throw AssertionError("timed out")
        }

        /** Runs [block] on the display's thread and gives back its result. */
        fun <T> Display.ui(block: () -> T): T {
            var result: Result<T>? = null
            syncExec { result = runCatching(block) }
            return result!!.getOrThrow()
        }

        private val modalDialog = Display::class.java.getDeclaredField("modalDialog").apply { isAccessible = true }

        /**
         * The message box that the window has open, if any. Read off the UI thread: a syncExec can stall
         * for good while the box runs its own event loop.
         */
        fun Display.messageBox() = modalDialog.get(this) as MessageBox?

        /** Answers the open message box as a user would, with Return, once its loop has the keyboard. */
        fun Display.answerMessageBox(): MessageBox {
            val box = waitFor { messageBox() }
            Thread.sleep(300)
            for (type in listOf(SWT.KeyDown, SWT.KeyUp)) post(Event().also { it.type = type; it.keyCode = SWT.CR.code; it.character = '\r' })
            waitFor { messageBox() == null }
            return box
        }
    }

    /** Runs main on this thread while [drive] works the open window; then closes it, which must end main. */
    private fun runWindow(drive: Display.(Shell) -> Unit) {
        val mainThread = Thread.currentThread()
        var failure: Throwable? = null
        val driver = thread {
            try {
                val display = waitFor { Display.findDisplay(mainThread) }
                try {
                    // The display is listed before it is ready for syncExec.
                    display.drive(waitFor { runCatching { display.ui { display.shells.firstOrNull { it.isVisible } } }.getOrNull() })
                } finally {
                    display.syncExec { display.shells.forEach { it.close() } }
                }
            } catch (e: Throwable) {
                failure = e
            }
        }
        DefaultGUI.main(arrayOf())
        driver.join()
        failure?.let { throw it }
    }

    private fun Composite.labels(): List<String> =
        children.flatMap { if (it is Composite) it.labels() else listOfNotNull((it as? Label)?.text) }

    private fun Composite.button(): Button =
        children.firstNotNullOf { it as? Button ?: (it as? Composite)?.let { c -> runCatching { c.button() }.getOrNull() } }

    /** Clicks "Check for updates", answers the message box if [answer] expects one and waits for the button to come back. */
    private fun Display.checkForUpdates(shell: Shell, answer: Boolean): MessageBox? {
        val button = ui { shell.button() }
        syncExec { button.notifyListeners(SWT.Selection, Event()) }
        val box = if (answer) answerMessageBox() else null
        waitFor { ui { button.isEnabled && button.text == "Check for updates" } }
        return box
    }

    private fun captureOut(block: () -> Unit): String {
        val out = System.out
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer, true))
        try {
            block()
        } finally {
            System.setOut(out)
        }
        return buffer.toString()
    }

    @Test
    fun `window shows name, version, vendor and tools, and closing it ends main`() {
        System.clearProperty("app.updateSite")
        runWindow { shell ->
            val labels = ui { shell.labels() }
            assertEquals(listOf("Widget", " 1.2.3", "Acme"), labels.subList(1, 4))
            val tools = labels[4].lines()
            assertEquals(listOf("Command line tools are on your console path:", ""), tools.take(2))
            assertEquals(listOf("\u2022 one.exe", "\u2022 two.exe"), tools.drop(2).sorted())
            // Without an update site there is no controller to ask.
            assertFalse(ui { shell.button().isEnabled })
        }
    }

    @Test
    fun `update check triggers the update window only for another version, and says so otherwise`() {
        System.setProperty("app.updateSite", updateSite.toUri().toString())
        Files.writeString(updateSite, "2.0\n")
        val triggered = captureOut { runWindow { shell -> checkForUpdates(shell, answer = false) } }
        assertTrue("1.2.3 installed, 2.0 on the update site" in triggered, triggered)

        Files.writeString(updateSite, "1.2.3\n")
        val upToDate = captureOut {
            runWindow { shell -> assertEquals("You are fully up to date.", checkForUpdates(shell, answer = true)!!.message) }
        }
        assertFalse("installed" in upToDate, upToDate)
    }

    @Test
    fun `failed update check shows an error and gives the button back`() {
        System.setProperty("app.updateSite", root.resolve("missing.txt").toUri().toString())
        runWindow { shell ->
            val box = checkForUpdates(shell, answer = true)!!
            assertTrue("missing.txt" in box.message, box.message)
            assertTrue(box.style and SWT.ICON_ERROR != 0)
        }
    }

    @Test
    fun `icon that is not a 256 px square stops the start`() {
        for ((width, height) in listOf(256 to 128, 128 to 128)) {
            writeIcon(appDir, width, height)
            try {
                assertThrows<IllegalStateException> { DefaultGUI.main(arrayOf()) }
            } finally {
                Display.getCurrent()?.dispose()
                writeIcon(appDir, 256, 256)
            }
        }
    }

    @Test
    fun `translocated app shows the move message, then exits with 0`() {
        val moved = root.resolve("AppTranslocation/X1/app")
        writeIcon(moved, 256, 256)
        Files.createDirectories(moved.resolveSibling("bin"))
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val log = root.resolve("translocated.log").toFile()
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dapp.dir=$moved",
            TranslocatedLaunch::class.java.name).redirectErrorStream(true).redirectOutput(log).start()
        val exited = process.waitFor(60, TimeUnit.SECONDS)
        process.destroyForcibly()
        val output = log.readText()
        assertTrue(exited, output)
        assertEquals(0, process.exitValue(), output)
        assertTrue("Please move the app folder to /Applications" in output, output)
    }
}

/** The launcher's start in a JVM of its own, with a watcher that prints and answers the message box. */
object TranslocatedLaunch {
    @JvmStatic
    fun main(args: Array<String>) {
        val mainThread = Thread.currentThread()
        thread(isDaemon = true) {
            with(DefaultGUITest) {
                val display = waitFor { Display.findDisplay(mainThread) }
                // Printed before the answer, since main exits the JVM as soon as the box closes.
                println(waitFor { display.messageBox() }.message)
                display.answerMessageBox()
            }
        }
        DefaultGUI.main(args)
    }
}
