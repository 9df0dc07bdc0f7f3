/*
 * Maps each bundled font to its path under one fonts directory, resolving each path lazily on
 * first access.
 */
package fleet.dock.desktop

import java.nio.file.Path

class DesktopDockFonts(val fontsDirectory: Path) {
  /**
   * Names are relative with a per-family folder, so this becomes
   * <fontsDirectory>/jbMono/JetBrainsMono-Regular.ttf.
   */
  val jbMonoTTF: Path by resolveFont("jbMono/JetBrainsMono-Regular.ttf")
  val jbMonoBoldTTF: Path by resolveFont("jbMono/JetBrainsMono-Bold.ttf")
  val jbMonoBoldItalicTTF: Path by resolveFont("jbMono/JetBrainsMono-BoldItalic.ttf")
  val jbMonoSemiBoldTTF: Path by resolveFont("jbMono/JetBrainsMono-SemiBold.ttf")
  val jbMonoItalicTTF: Path by resolveFont("jbMono/JetBrainsMono-Italic.ttf")
  val jbMonoSemiBoldItalicTTF: Path by resolveFont("jbMono/JetBrainsMono-SemiBoldItalic.ttf")
  val interBoldTTF: Path by resolveFont("Inter/Inter-Bold.ttf")
  val interBoldItalicTTF: Path by resolveFont("Inter/Inter-BoldItalic.ttf")
  val interSemiBoldTTF: Path by resolveFont("Inter/Inter-SemiBold.ttf")
  val interSemiBoldItalicTTF: Path by resolveFont("Inter/Inter-SemiBoldItalic.ttf")
  val interItalicTTF: Path by resolveFont("Inter/Inter-Italic.ttf")
  val interRegularTTF: Path by resolveFont("Inter/Inter-Regular.ttf")
  /**
   * Inter is offered in both TTF and OTF forms, each a separate path.
   */
  val interBoldOTF: Path by resolveFont("Inter/Inter-Bold.otf")
  val interBoldItalicOTF: Path by resolveFont("Inter/Inter-BoldItalic.otf")
  val interSemiBoldOTF: Path by resolveFont("Inter/Inter-SemiBold.otf")
  val interSemiBoldItalicOTF: Path by resolveFont("Inter/Inter-SemiBoldItalic.otf")
  val interItalicOTF: Path by resolveFont("Inter/Inter-Italic.otf")
  val interRegularOTF: Path by resolveFont("Inter/Inter-Regular.otf")
  val notoColorEmoji: Path by resolveFont("NotoColorEmoji/NotoColorEmoji.ttf")

  /**
   * Each delegate resolves once and caches the result; Path.resolve does not check that the file
   * exists, so a missing font shows up only when the path is opened.
   */
  private fun resolveFont(fontName: String) =
    lazy { fontsDirectory.resolve(fontName) }
}
