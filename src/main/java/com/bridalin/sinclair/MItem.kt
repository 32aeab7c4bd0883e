package com.bridalin.sinclair

/**
 * Leichtgewichtiges Menüelement.
 * Untermenü über [sub] als Supplier → jede Ebene erzeugt ihre Inhalte faul.
 */
class MItem(
    val label: String,
    val shortcut: String? = null,
    val radio: Boolean = false,
    val checked: (() -> Boolean)? = null,
    val enabled: () -> Boolean = { true },
    val sub: (() -> List<MItem>)? = null,
    val action: (() -> Unit)? = null,
) {
    fun isSeparator(): Boolean = label == SEP_LABEL
    companion object {
        /**
         * NUL prefix keeps this apart from any visible label.
         */
        private const val SEP_LABEL = "\u0000sep"
        /**
         * Getter builds a fresh item on every access.
         */
        val SEP get() = MItem(SEP_LABEL)
    }
}
