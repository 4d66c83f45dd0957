package ui

/** Defines a dimension. */
public sealed class Dimension {
    /** Defines a fixed dimension */
    public class DimensionValue internal constructor(public val value: Float) : Dimension()

    /** Defines an unset dimension. */
    public object Unset : Dimension()

    public object Auto : Dimension()

    public object Fill : Dimension()

    /** Defines a weighted dimension. */
    public class Weighted protected constructor() : Dimension() {
        /**
         * Starts at 0 and can only be changed from inside Weighted.
         */
        public var weight: Int = 0
            private set
    }
}
