package fleet.dock.desktop

import java.nio.file.Path

/**
 * Paths to bundled fonts under fontsDirectory. Each path is resolved on first access and then
 * cached. Whether the file exists is not checked.
 */
class DesktopDockFonts(val fontsDirectory: Path) {
  val jbMonoTTF: Path by resolveFont("jbMono/JetBrainsMono-Regular.ttf")
  val jbMonoBoldTTF: Path by resolveFont("jbMono/JetBrainsMono-Bold.ttf")
  val jbMonoBoldItalicTTF: Path by resolveFont("jbMono/JetBrainsMono-BoldItalic.ttf")
  val jbMonoSemiBoldTTF: Path by resolveFont("jbMono/JetBrainsMono-SemiBold.ttf")
  val jbMonoItalicTTF: Path by resolveFont("jbMono/JetBrainsMono-Italic.ttf")
  val jbMonoSemiBoldItalicTTF: Path by resolveFont("jbMono/JetBrainsMono-SemiBoldItalic.ttf")
  val InterBoldTTF: Path by resolveFont("Inter/Inter-Bold.ttf")
  val InterBoldItalicTTF: Path by resolveFont("Inter/Inter-BoldItalic.ttf")
  val InterSemiBoldTTF: Path by resolveFont("Inter/Inter-SemiBold.ttf")
  val InterSemiBoldItalicTTF: Path by resolveFont("Inter/Inter-SemiBoldItalic.ttf")
  val InterItalicTTF: Path by resolveFont("Inter/Inter-Italic.ttf")
  val InterRegularTTF: Path by resolveFont("Inter/Inter-Regular.ttf")
  val InterBoldOTF: Path by resolveFont("Inter/Inter-Bold.otf")
  val InterBoldItalicOTF: Path by resolveFont("Inter/Inter-BoldItalic.otf")
  val InterSemiBoldOTF: Path by resolveFont("Inter/Inter-SemiBold.otf")
  val InterSemiBoldItalicOTF: Path by resolveFont("Inter/Inter-SemiBoldItalic.otf")
  val InterItalicOTF: Path by resolveFont("Inter/Inter-Italic.otf")
  val InterRegularOTF: Path by resolveFont("Inter/Inter-Regular.otf")
  val NotoColorEmoji: Path by resolveFont("NotoColorEmoji/NotoColorEmoji.ttf")

  /**
   * Path.resolve only joins paths, so it does no file system access. For example, /x/fonts with
   * "Inter/Inter-Bold.otf" gives /x/fonts/Inter/Inter-Bold.otf.
   */
  private fun resolveFont(fontName: String) =
    lazy { fontsDirectory.resolve(fontName) }
}
