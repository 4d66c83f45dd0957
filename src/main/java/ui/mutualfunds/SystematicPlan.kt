/*
 * Enumerates the two systematic plan kinds, SIP and SWP.
 */
package ui.mutualfunds

enum class SystematicPlan {
	SIP, SWP
}
