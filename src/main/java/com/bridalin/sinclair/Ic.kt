/*
 * Names the icons passed to IconView and row, such as OPEN for folders.
 */
package com.bridalin.sinclair

enum class Ic { OPEN, SAVE, QSAVE, QLOAD, RESET, PAUSE, PLAY, MODEL, TAPE, KEYBOARD, JOYSTICK, FULLSCREEN, OPTIONS, HELP, REC, STOP, REW, FFWD, EJECT, BOLT, AUTOLOAD, SPEAKER, LIST, DISK, STATES }
