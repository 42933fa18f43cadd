/*
 * Turns panel notice text into plain text through an ordered chain of regex replacements. HTML
 * line breaks become newlines, the remaining tags are dropped, Markdown images are removed and
 * links are flattened, block and inline markers are stripped, a few entities are decoded and runs
 * of blank lines are collapsed. The order matters, because later patterns rely on earlier ones
 * having already run.
 */
package com.belvetec.ang.fatbee

/**
 * Converts Xboard announcement content into plain, readable text.
 *
 * The panel stores notices as Markdown-ish rich text: inline HTML such as
 * `<blockquote>` / `<br />` / `<details>` plus Markdown tokens (`#` headings,
 * `**bold**`, backticks, `-` lists). Rendered as plain text those fragments just
 * show up as raw noise, so we strip the tags and map the common block markers to
 * readable text glyphs so the structure survives without rendering HTML.
 */
object FatbeeText {

    /**
     * Matches any tag; it is applied only after breakTag and closeP, or the line breaks they stand
     * for would be lost.
     */
    private val anyTag = Regex("<[^>]+>")
    private val closeP = Regex("(?i)</p>")
    private val breakTag = Regex("(?i)<br\\s*/?>")
    /**
     * Applied before linkTag, because an image is a link with a leading ! and would otherwise
     * leave its alt text behind.
     */
    private val imageTag = Regex("!\\[[^\\]]*]\\([^)]*\\)")
    private val linkTag = Regex("\\[([^\\]]+)]\\(([^)]+)\\)")
    private val heading = Regex("(?m)^\\s{0,3}#{1,6}\\s*")
    private val quote = Regex("(?m)^\\s{0,3}>\\s?")
    private val listBullet = Regex("(?m)^\\s*[-*+]\\s+")
    private val bold = Regex("(\\*\\*|__)(.+?)\\1")
    /**
     * Matches single * or _ pairs that do not touch a word character or another *, so snake_case
     * names are kept; it runs after bold so that ** pairs are already gone.
     */
    private val italic = Regex("(?<![\\w*])[*_](\\S(?:.*?\\S)?)[*_](?![\\w*])")
    private val backticks = Regex("`{1,3}")
    private val rule = Regex("(?m)^\\s*([-*_]\\s*){3,}$")
    private val blankRun = Regex("\\n{3,}")

    fun plain(markdown: String): String {
        var t = markdown.replace("\r\n", "\n")

        // 1. <br> and </p> become real line breaks before any other tag is dropped.
        t = breakTag.replace(t, "\n")
        t = closeP.replace(t, "\n")

        // 2. Strip every remaining HTML tag (blockquote, details, summary, pre, img…).
        t = anyTag.replace(t, "")

        // 3. Images -> dropped; links -> keep the label and surface the URL inline.
        t = imageTag.replace(t, "")
        // For example, [Guide](path) becomes Guide（path）, using full-width parentheses.
        t = linkTag.replace(t, "$1（$2）")

        // 4. Block-level Markdown markers -> readable glyphs.
        t = heading.replace(t, "")
        t = quote.replace(t, "")
        // For example, "  - item" becomes "• item"; a whitespace character must follow the marker
        // for it to match.
        t = listBullet.replace(t, "• ")

        // 5. Inline emphasis -> drop the markers, keep the text.
        t = bold.replace(t, "$2")
        t = italic.replace(t, "$1")
        t = backticks.replace(t, "")

        // 6. Horizontal rules -> drop the line.
        t = rule.replace(t, "")

        // 7. Decode the few HTML entities the panel emits.
        t = t.replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&amp;", "&")

        // 8. Tidy whitespace: collapse runs of 3+ newlines, trim.
        t = blankRun.replace(t, "\n\n")
        // For example, four newlines in a row become two, so at most one blank line remains
        // between paragraphs.
        return t.trim()
    }
}
