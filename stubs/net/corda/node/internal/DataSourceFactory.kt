// Stand-in for corda-node's DataSourceFactory, compiled for the tests only and found before corda-node's own class.
// That one fails on JDK 12+ in its static initialiser: it clears a final modifier by reflection, which JDK 17 hides.
package net.corda.node.internal

import com.codahale.metrics.MetricRegistry
import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import com.zaxxer.hikari.util.PropertyElf
import java.util.Properties
import javax.sql.DataSource

object DataSourceFactory {
    fun createDataSource(hikariProperties: Properties, pool: Boolean = true, metricRegistry: MetricRegistry? = null): DataSource {
        val config = HikariConfig(hikariProperties)
        if (pool) {
            return HikariDataSource(config).apply { if (metricRegistry != null) setMetricRegistry(metricRegistry) }
        }
        val dataSource = Class.forName(config.dataSourceClassName).getDeclaredConstructor().newInstance() as DataSource
        PropertyElf.setTargetFromProperties(dataSource, config.dataSourceProperties)
        return dataSource
    }
}
