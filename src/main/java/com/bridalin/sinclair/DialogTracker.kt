package com.bridalin.sinclair

/** Cuenta de diálogos abiertos; open indica si hay alguno visible. */
object DialogTracker { var count = 0; val open: Boolean get() = count > 0 }
