/*
 * Lists the kinds of CSV import problem, each pairing a user-facing message with a short code.
 * None stands for no error, with an empty message, and Other catches anything not listed.
 */
package ui.preferences

enum class CsvImportError(val message: String, val code: String) {
    None("", "INO001"),
    MutualFundNotFound("Mutual fund not found", "IMF001"),
    MutualFundNavOutOfDate("Mutual fund NAV is out-of-date", "IMF002"),
    StockNotFound("Stock not found", "IST001"),
    StockPriceOutOfDate("Stock price is out-of-date", "IST002"),
    DailyNotificationNotShown("Daily notification not shown", "IMI001"),
    WidgetNotUpdating("Widget not updating", "IMI002"),
    SubscriptionNotApplying("Subscription not applying", "IMI003"),
    Other("Other", "IOT001");
}
