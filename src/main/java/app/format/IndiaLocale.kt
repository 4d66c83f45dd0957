/*
 * English-language India locale on which the NumberFormat factories are built.
 */
package app.format

import java.util.Locale

val indiaLocale = Locale("en", "IN")
