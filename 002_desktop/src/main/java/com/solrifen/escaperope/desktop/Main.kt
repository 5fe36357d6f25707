package com.solrifen.escaperope.desktop

import androidx.compose.runtime.remember
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.application
import com.solrifen.escaperope.desktop.windows.DpapiSecretStore
import com.solrifen.escaperope.desktop.windows.WindowsException
import com.solrifen.escaperope.desktop.windows.windowsArguments
import com.solrifen.escaperope.desktop.windows.windowsDownloads
import com.solrifen.escaperope.shared.app.DesktopFolders
import com.solrifen.escaperope.shared.app.DesktopOs
import com.solrifen.escaperope.shared.identity.FileSecretStore
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlin.system.exitProcess

fun main(javaArguments: Array<String>) {
    val os = DesktopOs.current()
    val folders = DesktopFolders()
    val development = System.getProperty("escaperope.dev") == "true"
    // Development builds keep their data in a sibling folder of their own.
    val dataDirectory = if (development) {
        folders.data.resolveSibling("${folders.data.fileName}-dev")
    } else {
        folders.data
    }
    val windows = os == DesktopOs.Windows

    // On Windows the arguments are asked of the shell; Java's own are kept if it does not answer.
    val arguments = if (windows) {
        orElse(javaArguments.toList()) { windowsArguments(javaArguments.toList()) }
    } else {
        javaArguments.toList()
    }

    // A second launch forwards what it was given to the running instance, then has nothing left to do.
    val demanded = filesIn(arguments, Path.of("").toAbsolutePath())
    // The demanded files travel as strings to whichever instance already holds the data directory.
    val first = when (val claim = SingleInstance.acquire(dataDirectory, demanded.map { it.toString() })) {
        is SingleInstance.Outcome.First -> claim.instance
        SingleInstance.Outcome.HandedOver -> return
        SingleInstance.Outcome.Unreachable -> {
            System.err.println("EscapeRope is already running, and did not answer.")
            exitProcess(1)
        }
    }

    if (os == DesktopOs.MacOs) {
        System.setProperty("apple.awt.UIElement", "true")           // no Dock tile
        System.setProperty("apple.awt.enableTemplateImages", "true") // monochrome menu bar glyph
    }

    val tray = TrayState()
    // Windows uses its own tray icon for notifications; elsewhere the Compose tray sends them.
    val windowsTray = if (windows) WindowsTrayIcon() else null
    // The installed launcher, if any: the AppImage, or the jpackage application.
    val installed = System.getenv("APPIMAGE") ?: System.getProperty("jpackage.app-path")

    val desktop = DesktopApp(
        dataDirectory = dataDirectory,
        downloads = if (windows) orElse(folders.downloads, ::windowsDownloads) else folders.downloads,
        version = System.getProperty("escaperope.version") ?: "dev",
        notifier = Notifier { title, text ->
            if (windowsTray != null) windowsTray.notify(title, text)
            else tray.sendNotification(Notification(title, text))
        },
        integration = Integration.of(
            os = os,
            name = if (development) "EscapeRope Dev" else "EscapeRope",
            launcher = installed?.let { Path.of(it) },
            home = Path.of(System.getProperty("user.home")),
            environment = System::getenv,
        ),
        secrets = if (windows) {
            // On Windows the identity is protected with DPAPI.
            DpapiSecretStore(
                file = FileSecretStore(dataDirectory.resolve("identity.dpapi")),
                unprotected = dataDirectory.resolve("identity.key"),
            )
        } else {
            FileSecretStore(dataDirectory.resolve("identity.key"))
        },
    )

    // Assigned after the app exists, since opening the panel needs it; the Windows tray is only
    // wired here.
    windowsTray?.onOpen = desktop::openPanel

    // Close the app however the process ends.
    Runtime.getRuntime().addShutdownHook(Thread { desktop.close() })

    // Started before anything is handed over; files given at launch go to the running app, not to
    // an unstarted one.
    desktop.start()
    if (demanded.isNotEmpty()) desktop.hand(DesktopContent.Files(demanded))
    // Started with --background, only the tray comes up.
    else if (BACKGROUND !in arguments) desktop.openPanel()

    // Daemon thread, so a launch that is still waiting never keeps the process alive once the
    // application loop ends.
    thread(name = "later-launches", isDaemon = true) {
        first.serve { handed ->
            val sent = filesIn(handed, Path.of("").toAbsolutePath())
            // A later launch with no files only brings the panel forward.
            if (sent.isEmpty()) desktop.openPanel() else desktop.hand(DesktopContent.Files(sent))
        }
    }

    // The process is not ended by the application loop itself, so the closing steps below still
    // run.
    application(exitProcessOnExit = false) {
        val quit = remember(this) { ::exitApplication }
        AppTray(desktop, tray, windowsTray, quit)
        Panels(desktop)
    }

    // Once the application loop has ended, close everything and exit.
    desktop.close()
    first.close()
    // Ends the process even though the later-launches thread is still waiting.
    exitProcess(0)
}

// Runs a Windows call, going on with the fallback when Windows does not answer.
private fun <T> orElse(fallback: T, function: () -> T): T =
    try {
        function()
    } catch (caught: WindowsException) {
        System.getLogger("EscapeRope").log(System.Logger.Level.WARNING, "Windows did not answer; going on without it", caught)
        fallback
    }
