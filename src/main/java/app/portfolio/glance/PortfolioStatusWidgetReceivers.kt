package app.portfolio.glance

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** The app widget provider of [PortfolioStatusWidget] (res/xml/portfolio_status_widget_info.xml). */
class PortfolioStatusWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = PortfolioStatusWidget()
}

/** The app widget provider of [StockPortfolioStatusWidget] (res/xml/stock_portfolio_status_widget_info.xml). */
class StockPortfolioStatusWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = StockPortfolioStatusWidget()
}
