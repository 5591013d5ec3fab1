package jp.minodor.rakuradi2

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import app.db.DatabaseDelegate
import app.db.DbTransactor
import app.dispatch.mainDispatcher
import java.io.StringReader
import java.io.StringWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prefs.readPrefs
import prefs.writePrefs
import transactor.Transactor.TransactionType

/** The pieces with no caller in the app: DbTransactor, mainDispatcher, prefs JSON, radiko helpers. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @Test
    fun transactionCommitsRollsBackAndNestedKeepsTheOuterType() = runBlocking {
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE t (v INTEGER)")
        val transactor = DbTransactor(DatabaseDelegate(db))
        val count = { DatabaseDelegate(db).prepare("SELECT count(*) FROM t").simpleQueryForLong() }
        transactor.transaction(TransactionType.IMMEDIATE) { useConnection("INSERT INTO t VALUES (1)") { it.executeInsert() } }
        assertEquals(1L, count())
        runCatching {
            transactor.transaction(TransactionType.EXCLUSIVE) {
                useConnection("INSERT INTO t VALUES (2)") { it.executeInsert() }
                error("fails")
            }
        }
        assertEquals(1L, count())
        val inner = transactor.transaction(TransactionType.EXCLUSIVE) {
            transactor.transaction(TransactionType.IMMEDIATE) { transactor.transactionType }
        }
        assertEquals(TransactionType.EXCLUSIVE, inner)
        assertNull(transactor.transactionType)
    }

    @Test
    fun mainDispatcherRunsOnTheMainLooper() {
        var looper: Looper? = null
        CoroutineScope(mainDispatcher!!).launch { looper = Looper.myLooper() }
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(Looper.getMainLooper(), looper)
    }

    @Test
    fun prefsGoToJsonAndBackWithoutUnknownTypes() {
        val data = mapOf("i" to 1, "l" to 2L, "f" to 1.5f, "b" to true, "s" to "x", "set" to setOf("a", "b"), "d" to 2.5)
        val (name, read) = StringReader(StringWriter().writePrefs("p", data).toString()).readPrefs()
        assertEquals("p", name)
        assertEquals(data - "d", read)
    }

    @Test
    fun radikoHelpers() {
        assertEquals("35.68944,139.69167,gps", chgCode2GpsLoc(chgName2Code("東京都")))
        assertEquals("", chgCode2GpsLoc(chgName2Code("東京")))
        assertEquals("ab", deleteSymbolChar("a (b)!"))
    }
}
