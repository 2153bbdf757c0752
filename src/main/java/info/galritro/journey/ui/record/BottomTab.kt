package info.galritro.journey.ui.record

/** Нижние вкладки: компас / 3D / 2D. */
internal enum class BottomTab { COMPASS, MAP3D, MAP2D }
