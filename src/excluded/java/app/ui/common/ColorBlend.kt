package app.ui.common

import x.H_2
import y0.A0_2

/**
 * Colours go in and come out as packed Long values, and alpha passes through H_2.c().a first.
 */
fun blend(color1: Long, color2: Long, alpha: Float): Long = A0_2.i(color1, color2, H_2.c().a(alpha))
