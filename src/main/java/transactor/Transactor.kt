package transactor

/** Runs blocks inside database transactions. */
interface Transactor : Connection {
    suspend fun isOpen(): Boolean

    suspend fun <R> transaction(transactionType: TransactionType, block: suspend Connection.() -> R): R

    enum class TransactionType { DEFERRED, IMMEDIATE, EXCLUSIVE }
}
