package connection

import driver.Driver

/** Gives access to the driver that a connection or transactor runs on. */
interface DriverAccessor {
    fun getDriver(): Driver
}
