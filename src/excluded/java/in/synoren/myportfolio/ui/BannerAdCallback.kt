/*
 * Implements c_2 with an empty a() and keeps the holder.
 */
package `in`.synoren.myportfolio.ui

import u2.c_2
import u2.d_2

class BannerAdCallback(val holder: d_2) : c_2 {
    override fun a() {
    }
}
