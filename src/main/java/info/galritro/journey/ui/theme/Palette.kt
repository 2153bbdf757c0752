/*
 * Defines the selectable dark palettes. Each one pairs a display title with a Material3 scheme
 * that paletteScheme builds from eight colours. fromName maps a stored enum name back to an entry
 * and falls back to DEFAULT.
 */
package info.galritro.journey.ui.theme

import androidx.compose.material3.ColorScheme

/**
 * Палитры. MAGISTRAL — по умолчанию. Все палитры тёмные; onPrimary
 * один и тот же тёмный во всех палитрах.
 */
enum class Palette(val title: String, val scheme: ColorScheme) {
    MAGISTRAL(
        title = "Магистраль",
        scheme = paletteScheme(
            bg = 0xFF0D1210L, panel = 0xFF161D19L, card = 0xFF202A25L, line = 0xFF2C3631L,
            text = 0xFFE9F0ECL, sub = 0xFF8F9E97L, accent = 0xFF2BB46BL, mark = 0xFFF2A93BL,
        ),
    ),
    NOCHNAYA(
        title = "Ночная трасса",
        scheme = paletteScheme(
            bg = 0xFF0B1014L, panel = 0xFF141B21L, card = 0xFF1D262DL, line = 0xFF2A343CL,
            text = 0xFFE5EDF3L, sub = 0xFF8795A1L, accent = 0xFF28BBA0L, mark = 0xFFE8A23CL,
        ),
    ),
    PRIBORY(
        title = "Приборная панель",
        scheme = paletteScheme(
            bg = 0xFF100F0BL, panel = 0xFF1A1812L, card = 0xFF24221AL, line = 0xFF322F24L,
            text = 0xFFF1ECE0L, sub = 0xFFA39C89L, accent = 0xFF3BB46BL, mark = 0xFFF4B850L,
        ),
    ),
    OLED(
        title = "OLED Минимал",
        scheme = paletteScheme(
            bg = 0xFF070908L, panel = 0xFF101411L, card = 0xFF181E1AL, line = 0xFF232A25L,
            text = 0xFFF2F6F4L, sub = 0xFF859089L, accent = 0xFF22C778L, mark = 0xFFECA63EL,
        ),
    ),
    /**
     * This semicolon ends the entry list; it is required before the companion object.
     */
    ;

    companion object {
        val DEFAULT = MAGISTRAL
        /**
         * Matches the enum name, not the title, case-sensitively. For example, "OLED" gives OLED,
         * while "oled", an unknown name or null gives MAGISTRAL.
         */
        fun fromName(name: String?): Palette = entries.firstOrNull { it.name == name } ?: DEFAULT
    }
}
