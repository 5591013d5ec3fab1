package transactor

import app.db.Statement

/** A connection that prepares statements. */
interface Connection {
    suspend fun <R> useConnection(s: String, block: (Statement) -> R): R
}
