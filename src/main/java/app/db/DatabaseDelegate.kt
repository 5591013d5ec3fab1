package app.db

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import driver.Driver

typealias Statement = SQLiteStatement

/** The driver over an Android SQLiteDatabase. */
class DatabaseDelegate(private val database: SQLiteDatabase) : Driver {
    fun rawDatabase(): SQLiteDatabase = database

    fun prepare(sql: String): Statement = database.compileStatement(sql)
}
