/*
 * Keeps a stack of the lists open at the current point of the parse. An opening list tag pushes
 * one and a closing tag pops it. Each item reads the top entry for its marker and the stack depth
 * for its indent.
 */
package com.prilavik.one.html

import android.text.Editable
import android.text.Html
import org.xml.sax.XMLReader

/**
 * Renders HTML lists for [Html.fromHtml], which knows no list tags of its own. The caller renames
 * the tags first: `ul` → `sul`, `ol` → `sol`, `li` → `sli`. Items of an unordered list get a
 * bullet, items of an ordered list their number; nested lists are indented.
 */
class ListTagHandler : Html.TagHandler {

    /** One open list: ordered or not, and the number of its last item. */
    private class ListState(val ordered: Boolean, var count: Int = 0)

    private val lists = ArrayList<ListState>()

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        when (tag.lowercase()) {
            "sul", "sol" -> {
                // A closing list tag with no open list is ignored instead of failing on an empty
                // stack.
                if (opening) lists.add(ListState(tag.equals("sol", ignoreCase = true)))
                else if (lists.isNotEmpty()) lists.removeAt(lists.size - 1)
                newLine(output)
            }
            "sli" -> if (opening) {
                newLine(output)
                // An item outside any list gets a throwaway unordered state, so it shows a bullet
                // and no indent.
                val list = lists.lastOrNull() ?: ListState(false)
                // Example: inside sol, the second item reads count 1, raises it to 2 and writes
                // "2. ". An sul nested there makes the depth 2, so its items get one tab and a
                // bullet.
                val marker = if (list.ordered) "${++list.count}. " else "• "
                output.append("\t".repeat((lists.size - 1).coerceAtLeast(0))).append(marker)
            } else {
                newLine(output)
            }
        }
    }

    private fun newLine(output: Editable) {
        // A newline is added only when the text is not empty and does not already end with one.
        // Adjacent tags therefore yield one line break, and the output never starts blank.
        if (output.isNotEmpty() && output[output.length - 1] != '\n') output.append('\n')
    }
}
