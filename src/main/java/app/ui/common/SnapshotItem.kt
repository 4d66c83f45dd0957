package app.ui.common

/**
 * A card of a holding's summary tab (the latest NAV, …).
 */
interface SnapshotItem
