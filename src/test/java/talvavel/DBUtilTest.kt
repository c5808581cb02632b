/*
 * Tests DBUtil against SQLite databases, mostly in memory, by comparing what its readers and
 * checkers return with raw SQL run on the same connection. filled opens, registers and fills a
 * util from a seed, and closeAll closes every registered util after each test. rows turns a query
 * into lists of column values, and fails expects an AssertionError whose message contains a given
 * phrase. Checker tests pair a passing case with an altered value, schema or statement and match
 * the resulting message.
 */
package talvavel

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import org.jetbrains.exposed.sql.transactions.transaction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DBUtilTest {
    /**
     * Utils added here are closed after each test; a util that a test closes itself, such as the
     * writer of the file test, stays out.
     */
    private val opened = mutableListOf<DBUtil>()

    /**
     * Registers the util before filling it, so a fill that throws is still closed by closeAll.
     */
    private fun filled(seed: Int = 3) = DBUtil(seed).also { it.open(); opened += it; it.fillRandomDB() }

    @After
    fun closeAll() = opened.forEach { it.close() }

    // Rows of a query on the util's own connection, each row as a list of its columns.
    private fun DBUtil.rows(sql: String): List<List<Any?>> = dbCon!!.createStatement().use { st ->
        st.executeQuery(sql).use { r ->
            generateSequence { if (r.next()) (1..r.metaData.columnCount).map { r.getObject(it) } else null }.toList()
        }
    }

    /**
     * assertThrows hands back the caught error so its message can be checked; a block that passes,
     * or fails with another phrase, fails the test.
     */
    private fun fails(message: String, block: () -> Unit) {
        val e = assertThrows(AssertionError::class.java) { block() }
        assertTrue("'${e.message}' should contain '$message'", e.message!!.contains(message))
    }

    @Test
    fun openInMemoryGivesAFreshDatabaseAndCloseReleasesIt() {
        val util = DBUtil(1)
        assertNull(util.open())
        util.createDBTables()
        // The LIKE filter drops SQLite's own bookkeeping tables, whose names start with sqlite_,
        // so only the created tables count.
        assertEquals(5, util.rows("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'").size)
        util.close()
        assertNull(util.db)
        assertNull(util.dbCon)
        util.open()
        assertEquals(0, util.rows("SELECT name FROM sqlite_master").size)
        util.close()
    }

    @Test
    fun openPathOpensTheFileAtThatPath() {
        // The empty temp file is deleted so only its path remains; the exists check below then
        // shows that DBUtil created the file, and deleteOnExit removes it when the JVM ends.
        val file = File.createTempFile("dbutil", ".db").apply { delete(); deleteOnExit() }
        val writer = DBUtil(7)
        writer.open(file.path)
        writer.fillRandomDB()
        val users = writer.getNumUsers()
        writer.close()
        assertTrue(file.exists())
        DriverManager.getConnection("jdbc:sqlite:${file.path}").use { con ->
            con.createStatement().executeQuery("SELECT COUNT(*) FROM User").use { assertEquals(users, it.getInt(1)) }
        }
        val reader = DBUtil(8).also { opened += it }
        reader.open(file.path)
        assertEquals(users, reader.getNumUsers())
        // The URL from convertFileToURL must open the same file and be reported back unchanged
        // through dbUrl.
        val url = reader.convertFileToURL(file)
        val byUrl = DBUtil(9).also { opened += it }
        byUrl.open(url)
        assertEquals(url, byUrl.dbUrl)
        assertEquals(reader.getUser(1)!!.username, byUrl.getUser(1)!!.username)
    }

    @Test
    fun databasesOpenedBackToBackBothRunTransactions() {
        // Both utils are open at once, so each reader must run on its own database rather than on
        // whichever was opened last.
        val a = DBUtil(21).also { it.open(); opened += it }
        val b = DBUtil(22).also { it.open(); opened += it }
        a.fillRandomDB()
        b.fillRandomDB()
        assertEquals(a.rows("SELECT COUNT(*) FROM User")[0][0], a.getNumUsers())
        assertEquals(b.rows("SELECT COUNT(*) FROM User")[0][0], b.getNumUsers())
        for (util in listOf(a, b)) {
            // transaction(util.db) binds the Exposed transaction to that util's database, and its
            // connection must report serializable isolation.
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, transaction(util.db) { connection.transactionIsolation })
        }
    }

    @Test
    fun createDBTablesMakesTheFiveTables() {
        val util = DBUtil(1).also { it.open(); opened += it }
        util.createDBTables()
        val tables = util.rows("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'")
        assertEquals(TABLES.map { it.tableName }.toSet(), tables.map { it[0] }.toSet())
        val questionKeys = util.rows("SELECT name FROM pragma_table_info('Question') WHERE pk > 0 ORDER BY pk")
        assertEquals(listOf("ExerciseId", "QuestionId"), questionKeys.map { it[0] })
    }

    /**
     * The same five tables written by hand; Desc is quoted because DESC is an SQL keyword.
     */
    private val handWritten = listOf(
            "CREATE TABLE User (UserId INTEGER PRIMARY KEY, Username TEXT, Firstname TEXT, Lastname TEXT, Password TEXT)",
            "CREATE TABLE Exercise (ExerciseId INTEGER PRIMARY KEY, Name TEXT, DueDate INTEGER)",
            "CREATE TABLE Question (ExerciseId INTEGER, QuestionId INTEGER, Name TEXT, \"Desc\" TEXT, Points INTEGER, " +
                    "PRIMARY KEY (ExerciseId, QuestionId))",
            "CREATE TABLE Submission (SubmissionId INTEGER PRIMARY KEY, UserId INTEGER, ExerciseId INTEGER, SubmissionTime INTEGER)",
            "CREATE TABLE QuestionGrade (SubmissionId INTEGER, QuestionId INTEGER, Grade REAL, PRIMARY KEY (SubmissionId, QuestionId))")

    /**
     * Opens a fresh in-memory util, registers it for closeAll, runs the statements in order on its
     * connection and returns the util.
     */
    private fun withSchema(statements: List<String>) = DBUtil(1).also { util ->
        util.open()
        opened += util
        util.dbCon!!.createStatement().use { st -> statements.forEach { st.executeUpdate(it) } }
    }

    @Test
    fun tableStructureCheckPassesEitherWayTheTablesAreMade() {
        val util = DBUtil(1).also { it.open(); it.createDBTables() }
        util.checkTableStructure()
        val url = util.dbUrl
        util.close()
        // The check leaves no connection open, so closing discards the in-memory database.
        DriverManager.getConnection(url).use { con ->
            con.createStatement().executeQuery("SELECT COUNT(*) FROM sqlite_master").use { assertEquals(0, it.getInt(1)) }
        }
        // Hand-written tables with the same columns, types and keys pass as well, so the check
        // looks at the resulting structure, not at how it was made.
        withSchema(handWritten).checkTableStructure()
    }

    @Test
    fun tableStructureCheckNamesEachFault() {
        // Replaces the text in every statement, but each fragment used below occurs in only one;
        // for example, Password TEXT only changes User.
        fun changed(from: String, to: String) = handWritten.map { it.replace(from, to) }
        // Each altered schema maps to a phrase its failure must contain: one extra table gives six
        // against five, and the last two drop QuestionGrade's key or add Grade to it.
        mapOf(handWritten + "CREATE TABLE Extra (Id INTEGER)" to "You have 6 != 5 tables",
                changed("TABLE QuestionGrade", "TABLE Grades") to "You didn't create the table QuestionGrade",
                changed("Password TEXT", "Pass TEXT") to "unknown column named Pass",
                changed("Points INTEGER", "Points TEXT") to "Column Points in table Question has type TEXT",
                changed(", PRIMARY KEY (SubmissionId, QuestionId)", "") to
                        "Column SubmissionId in table QuestionGrade should be a primary key but is not!",
                changed("(SubmissionId, QuestionId)", "(SubmissionId, QuestionId, Grade)") to
                        "Column Grade in table QuestionGrade should not be a primary key but is!"
        ).forEach { (schema, message) -> fails(message) { withSchema(schema).checkTableStructure() } }
    }

    @Test
    fun fillRandomDBFollowsItsRulesAndTheSeed() {
        val util = filled(5)
        assertTrue(util.getNumUsers() in 10..14)
        assertTrue(util.getNumExercises() in 10..14)
        val points = util.rows("SELECT SUM(Points), COUNT(*) FROM Question GROUP BY ExerciseId")
        // Every exercise's question points sum to exactly 120, spread over one to six questions.
        assertTrue(points.all { it[0] == 120 && (it[1] as Int) in 1..6 })
        val subs = util.rows("SELECT COUNT(*) FROM Submission GROUP BY ExerciseId")
        assertTrue(subs.all { (it[0] as Int) in 10..14 })
        // Grades go through Number before Float since the driver may return a REAL as another
        // numeric type; each must lie in [0, 1).
        val grades = util.rows("SELECT Grade FROM QuestionGrade").map { (it[0] as Number).toFloat() }
        assertTrue(grades.all { it >= 0f && it < 1f })

        val again = filled(5)
        // The join covers usernames, passwords, question names, points and grades, and the ORDER
        // BY fixes row order, so a second fill with the same seed must match row by row.
        val content = "SELECT u.Username, u.Password, q.Name, q.Points, g.Grade FROM QuestionGrade g " +
                "JOIN Submission s ON s.SubmissionId = g.SubmissionId JOIN User u ON u.UserId = s.UserId " +
                "JOIN Question q ON q.ExerciseId = s.ExerciseId AND q.QuestionId = g.QuestionId " +
                "ORDER BY g.SubmissionId, g.QuestionId"
        assertEquals(util.rows(content), again.rows(content))
        assertTrue(util.getRandomWord() in wordList)
        assertTrue(util.getRandomDesc() in descList)
    }

    @Test
    fun usersReadBackAsStored() {
        val util = filled()
        val row = util.rows("SELECT Username, Firstname, Lastname, Password FROM User WHERE UserId = 2")[0]
        val user = util.getUser(2)!!
        assertEquals(row.take(3), listOf(user.username, user.firstname, user.lastname))
        assertEquals(row[3], util.getPassword(2))
        assertEquals(2, util.getUserId(user.username))
        assertEquals(util.rows("SELECT COUNT(*) FROM User")[0][0], util.getNumUsers())

        // Ids and names that aren't stored give null from getUser and getPassword, and -1 from
        // getUserId.
        assertNull(util.getUser(999))
        assertNull(util.getPassword(999))
        assertEquals(-1, util.getUserId("no such user"))
    }

    @Test
    fun exerciseReadsBackWithQuestionsInIdOrder() {
        val util = filled()
        val ex = util.getExercise(2)!!
        // Questions come back ordered by QuestionId, each compared as name, description and
        // points.
        val rows = util.rows("SELECT Name, \"Desc\", Points FROM Question WHERE ExerciseId = 2 ORDER BY QuestionId")
        assertEquals(rows, ex.questions.map { listOf(it.name, it.desc, it.points) })
        assertEquals(util.rows("SELECT Name FROM Exercise WHERE ExerciseId = 2")[0][0], ex.name)
        assertEquals(util.rows("SELECT COUNT(*) FROM Exercise")[0][0], util.getNumExercises())
        assertNull(util.getExercise(999))
    }

    @Test
    fun submissionReadsBackWithGradesInQuestionOrder() {
        val util = filled()
        val sub = util.getSubmission(4)!!
        val row = util.rows("SELECT u.Username, s.ExerciseId, s.SubmissionTime FROM Submission s " +
                "JOIN User u ON u.UserId = s.UserId WHERE s.SubmissionId = 4")[0]
        // submissionTime.time must equal the stored SubmissionTime, so that column holds
        // milliseconds as Date counts them.
        assertEquals(row, listOf(sub.user.username, sub.exercise.id, sub.submissionTime.time))
        val grades = util.rows("SELECT Grade FROM QuestionGrade WHERE SubmissionId = 4 ORDER BY QuestionId")
        assertEquals(grades.map { (it[0] as Number).toFloat() }, sub.questionGrades.toList())
        assertNull(util.getSubmission(9999))
    }

    @Test
    fun checksPassOnStoredRowsAndFailOnAMismatch() {
        val util = filled()
        val user = util.getUser(1)!!
        val ex = util.getExercise(1)!!
        val sub = util.getSubmission(1)!!
        util.checkUser(1, user, util.getPassword(1)!!)
        util.checkExercise(ex)
        util.checkSubmission(sub)

        fails("password is incorrect") { util.checkUser(1, user, "wrong") }
        // User 1's data and password checked against id 2 must fail as a different user.
        fails("different user") { util.checkUser(2, user, util.getPassword(1)!!) }
        ex.questions[0].points += 1
        fails("points are incorrect") { util.checkExercise(ex) }
        ex.addQuestion("extra", "extra", 1)
        // The points are still off by one here, yet the expected message is about the question
        // count, so that mismatch is reported first.
        fails("questions for the exercise") { util.checkExercise(ex) }
        sub.submissionTime.time += 1
        fails("submission time") { util.checkSubmission(sub) }
        sub.id = 9999
        // An id with no stored submission fails with this message even though the time is also
        // off.
        fails("was not added") { util.checkSubmission(sub) }
    }

    @Test
    fun sortingCandidatesAreThePairsWithEnoughSubmissions() {
        val util = filled()
        val expected = util.rows("SELECT UserId, ExerciseId, COUNT(*) FROM Submission GROUP BY UserId, ExerciseId HAVING COUNT(*) >= 3")
        val candidates = util.getSubmissionSortingCandidates(3)
        // Keeps an empty result from passing the set comparison trivially; seed 3 must yield a
        // pair with three or more submissions.
        assertTrue(candidates.isNotEmpty())
        // Each candidate is compared as user id, exercise id and submission count against a GROUP
        // BY with HAVING COUNT(*) >= 3.
        assertEquals(expected.toSet(), candidates.map { listOf(it.uid, it.eid, it.subs.size) }.toSet())
        candidates.forEach { c ->
            assertTrue(c.subs.all { it.exercise.id == c.eid && it.user.username == util.getUser(c.uid)!!.username })
        }
    }

    @Test
    fun lastSubmissionCheckPassesARightStatementAndFailsAWrongOne() {
        val util = filled()
        util.checkLastSubmissionStatement(util.dbCon!!.prepareStatement(LAST_SUBMISSION_SQL))
        // Sorting by time ascending picks the oldest submission instead of the newest, which the
        // check must reject.
        val oldest = LAST_SUBMISSION_SQL.replace("SubmissionTime DESC", "SubmissionTime ASC")
        fails("sort the results correctly") { util.checkLastSubmissionStatement(util.dbCon!!.prepareStatement(oldest)) }
    }

    @Test
    fun bestSubmissionCheckPassesARightStatementAndFailsAWrongOne() {
        val util = filled()
        util.checkBestSubmissionStatement(util.dbCon!!.prepareStatement(BEST_SUBMISSION_SQL))
        fails("sort the results correctly") { util.checkBestSubmissionStatement(util.dbCon!!.prepareStatement(LAST_SUBMISSION_SQL)) }
        // LIMIT ? - 1 returns one row fewer than the bound limit, leaving the chosen submission
        // short of a grade.
        val shortLimit = BEST_SUBMISSION_SQL.replace("LIMIT ?", "LIMIT ? - 1")
        fails("incorrect number of question grades") { util.checkBestSubmissionStatement(util.dbCon!!.prepareStatement(shortLimit)) }
    }

    @Test
    fun typeClassesAreTriedInOrder() {
        val util = DBUtil(1)
        // A declared type containing INT is INTEGER even when it also names a floating type, since
        // INT is tested first.
        assertEquals(DBUtil.SqliteType.INTEGER, util.getSqliteType("FLOATING POINT"))
        assertEquals(DBUtil.SqliteType.TEXT, util.getSqliteType("varchar(50)"))
        assertEquals(DBUtil.SqliteType.TEXT, util.getSqliteType("CHAR DATE"))
        assertEquals(DBUtil.SqliteType.REAL, util.getSqliteType("REAL NUMBER"))
        assertEquals(DBUtil.SqliteType.NUMERIC, util.getSqliteType("DECIMAL(10,5)"))
        assertEquals(DBUtil.SqliteType.NONE, util.getSqliteType("BLOB"))
        // VARCHAR(255) and TEXT both land in TEXT, while BIGINT is INTEGER and SINGLE is not, so
        // only the first pair counts as equivalent.
        assertTrue(util.isEquivType("VARCHAR(255)", "TEXT"))
        assertTrue(!util.isEquivType("BIGINT", "SINGLE"))
    }
}
