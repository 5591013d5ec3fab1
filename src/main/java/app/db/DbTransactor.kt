package app.db

import connection.DriverAccessor
import driver.Driver
import transactor.Connection
import transactor.Transactor

class DbTransactor(
    delegate: DatabaseDelegate,
) : Transactor, DriverAccessor {
    // type of the outermost open transaction, cleared once that transaction ends
    @JvmField
    var transactionType: Transactor.TransactionType? = null

    @JvmField
    val database: DatabaseDelegate = delegate

    override suspend fun isOpen(): Boolean = database.rawDatabase().inTransaction()
    override fun getDriver(): Driver = database

    override suspend fun <R> transaction(
        transactionType: Transactor.TransactionType,
        block: suspend Connection.() -> R,
    ): R = executeTransaction(transactionType, block)

    override suspend fun <R> useConnection(
        s: String,
        block: (Statement) -> R,
    ): R {
        return database.prepare(s).use { con ->
            block(con)
        }
    }

    private suspend fun <R> executeTransaction(
        transactionType: Transactor.TransactionType,
        block: suspend Connection.() -> R,
    ): R {
        val db = database.rawDatabase()
        // Only the outermost call records its type; a nested transaction keeps the type of the one
        // it runs inside.
        if (!db.inTransaction()) {
            this.transactionType = transactionType
        }
        when (transactionType) {
            Transactor.TransactionType.DEFERRED -> db.beginTransactionReadOnly()
            Transactor.TransactionType.IMMEDIATE -> db.beginTransactionNonExclusive()
            Transactor.TransactionType.EXCLUSIVE -> db.beginTransaction()
        }
        return try {
            val r = block(TransactionScope())
            // Reached only if the block returns normally; if it throws, endTransaction below runs
            // without the transaction being marked successful.
            db.setTransactionSuccessful()
            r
        } finally {
            db.endTransaction()
            // Still being in a transaction here means a nested one just ended, so the outer type
            // must stay.
            if (!db.inTransaction()) {
                this.transactionType = null
            }
        }
    }

    inner class TransactionScope : Connection, DriverAccessor by this@DbTransactor {
        override suspend fun <R> useConnection(
            s: String,
            block: (Statement) -> R
        ): R = this@DbTransactor.useConnection(s, block)
    }
}
