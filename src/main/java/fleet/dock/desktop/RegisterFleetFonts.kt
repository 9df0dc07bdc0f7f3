/*
 * Registers bundled font files with the window manager inside a tracing span. It first builds an
 * ordered path list: the six JetBrains Mono styles on every platform, six Inter styles as OTF on
 * macOS or as TTF elsewhere, and the Noto emoji font only on platforms other than macOS and
 * Windows. It then registers each path under its own span, tagged with the file name.
 */
package fleet.dock.desktop

import fleet.tracing.span
import fleet.util.os.Os
import noria.windowManagement.api.WindowManager
import noria.windowManagement.api.fontRegistrationLatch
import noria.windowManagement.extensions.registerAssetFont
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.io.path.pathString

fun registerFleetFonts(windowManager: WindowManager, fonts: DesktopDockFonts) {
    span("registerFleetFonts") {
        try {
            val fontPaths: List<Path> = buildList {
                // Jetbrains Mono
                add(fonts.jbMonoTTF)
                add(fonts.jbMonoBoldTTF)
                add(fonts.jbMonoSemiBoldTTF)
                add(fonts.jbMonoSemiBoldItalicTTF)
                add(fonts.jbMonoItalicTTF)
                add(fonts.jbMonoBoldItalicTTF)

                if (Os.isMac()) {
                    // Inter
                    add(fonts.interBoldOTF)
                    add(fonts.interBoldItalicOTF)
                    add(fonts.interSemiBoldOTF)
                    add(fonts.interSemiBoldItalicOTF)
                    add(fonts.interItalicOTF)
                    add(fonts.interRegularOTF)
                }
                else {
                    // Inter
                    add(fonts.interBoldTTF)
                    add(fonts.interBoldItalicTTF)
                    add(fonts.interSemiBoldTTF)
                    add(fonts.interSemiBoldItalicTTF)
                    add(fonts.interItalicTTF)
                    add(fonts.interRegularTTF)
                }

                if (!Os.isMac() && ! Os.isWindows()){
                    // Noto Emoji
                    add(fonts.notoColorEmoji)
                }
            }

            // Fonts are registered one at a time in list order. If one registration throws, the
            // remaining fonts are skipped and the exception propagates after the finally block
            // runs.
            fontPaths.forEach { fontPath ->
                span("register font", { set("fontName", fontPath.name) }) {
                    registerAssetFont(windowManager, fontPath.pathString)
                }
            }
        } finally {
            // This runs on success or failure, so the shared latch is completed whenever this
            // function ends.
            fontRegistrationLatch.complete(Unit)
        }
    }
}
