package mutualfund

import kotlin.math.sqrt

/**
 * Population standard deviation of the list, computed in a single pass.
 */
fun List<Double>.stdDev(): Double {
    var sumX = 0.0
    var sumXSquared = 0.0
    for (x in this) {
        sumX += x
        sumXSquared += x * x
    }
    // An empty list gives 0/0 here, so the result is NaN.
    return sqrt((sumXSquared - sumX * sumX / size) / size)
}
