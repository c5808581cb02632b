package talvavel

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.SQLException
import java.util.Date
import kotlin.random.Random
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.JoinType
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.count
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.or
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.TransactionManager
import org.jetbrains.exposed.sql.transactions.transaction
import org.junit.Assert
import talvavel.db.Exercise
import talvavel.db.Submission
import talvavel.db.User

class DBUtil(seed: Int) {

    // Parameters that control parameters of the randomly test database
    // feel free to play with them to generate a wide variety of test cases

    val MAXUSERS = 15
    /**
     * The MAX values are exclusive bounds for nextInt, so the defaults give 10 to 14 users,
     * exercises and submissions.
     */
    val MINUSERS = 10
    val MAXEXERCISES = 15
    val MINEXERCISES = 10
    val MAXSUBMISSIONS = 15
    val MINSUBMISSIONS = 10

    /**
     * Every generated name, point split, grade and pick comes from this seeded generator, so one
     * seed gives the same data each run. Due dates and submission times still shift with the
     * clock, and the in-memory database name does not use this seed.
     */
    val rand = Random(seed)

    // Generate a random word to be used as a username, firstname, lastname, or password
    fun getRandomWord() = getRandomWord(rand)

    // Generate a random description for a question
    fun getRandomDesc() = getRandomDesc(rand)

    /**
     * Add as many random users as indicated (or a random number if none indicated) to the database.
     * This assumes the DB is already open and the necessary tables already created.
     *
     * You can usually just call this immediately after [createDBTables].
     */
    fun createRandomUsers(numUsers: Int = rand.nextInt(MINUSERS, MAXUSERS)) {
        // This is our usernames, which we'll *try* to keep unique
        val userNames = (1..numUsers).map { getRandomWord() }.distinct()
        transaction(db) {
            // Enter them into the DB
            userNames.forEach { newUsername ->
                UserTable.insert {
                    // Duplicate random words were dropped with distinct, so fewer than numUsers
                    // rows may be inserted.
                    it[username] = newUsername
                    it[firstname] = getRandomWord()
                    it[lastname] = getRandomWord()
                    it[password] = getRandomWord()
                }
            }

        }
    }

    /**
     * Add as many random exercises as indicated (or a random number if none indicated) to the database.
     * This assumes the DB is already open, the necessary tables already created, and that users already
     * exist in the database.
     *
     * You can usually just call this immediately after [createRandomUsers].
     */
    fun createRandomExercises(numExercises: Int = rand.nextInt(MINEXERCISES, MAXEXERCISES)) =
            System.currentTimeMillis().let { curTime ->
                // Number of ms in two weeks
                val TWO_WEEKS: Long = 1000 * 60 * 60 * 24 * 14
                transaction(db) {
                    // The submissions below pick their user from this list, so users must already
                    // exist. An empty list makes random(rand) throw.
                    val userIds = UserTable.slice(UserTable.id).selectAll().map { it[UserTable.id] }
                    // Enter them into the DB
                    (1..numExercises).forEach { i ->
                        ExerciseTable.insert {
                            // Exercise ids are always 1..numExercises, and question ids restart at
                            // 1 for each exercise, which is what the QuestionId check in
                            // checkSubmissionStatement relies on.
                            it[id] = i
                            it[name] = getRandomWord()
                            // Uniformly randomly pick due date in between right now and two weeks from now
                            it[due] = rand.nextLong(curTime, curTime + TWO_WEEKS)
                        }
                        var totalpoints = 120
                        // The upper bound is exclusive, so there are 1 to 6 questions.
                        val numQuestions = rand.nextInt(1, 7)
                        // Create 1-6 questions with random points, summing to 120
                        (1..numQuestions).forEach { j ->
                            val qpoints = if (totalpoints > 1 && j < numQuestions) {
                                // The exclusive bound gives at most totalpoints - 1, which keeps
                                // at least one point for later questions. For example, with 3
                                // questions, drawing 50 and then 69 leaves 1 for the last.
                                rand.nextInt(1, totalpoints)
                            } else (totalpoints)
                            totalpoints -= qpoints
                            QuestionTable.insert {
                                it[exid] = i
                                it[id] = j
                                it[name] = getRandomWord()
                                it[desc] = getRandomDesc()
                                it[points] = qpoints
                            }
                        }
                        // This gives 10 to 14 submissions per exercise, spread across random
                        // users.
                        val numSubmissions = rand.nextInt(MINSUBMISSIONS, MAXSUBMISSIONS)
                        (1..numSubmissions).forEach { j ->
                            var userid = userIds.random(rand)
                            val newsid = SubmissionTable.insert {
                                it[uid] = userid
                                it[eid] = i
                                // Submission times fall in [curTime - 1,209,600,000, curTime),
                                // which is always before every due date drawn above.
                                it[time] = rand.nextLong(curTime - TWO_WEEKS, curTime)
                            }[SubmissionTable.id]
                            (1..numQuestions).forEach { k ->
                                QuestionGradeTable.insert {
                                    // If the insert returns no id, 0 is stored.
                                    it[sid] = newsid ?: 0
                                    it[qid] = k
                                    // Grades are in [0, 1).
                                    it[grade] = rand.nextFloat()
                                }
                            }

                        }
                    }

                }
            }

    var db: Database? = null
    var dbCon: Connection? = null
    var dbUrl: String? = null
    var dbFile: File? = null

    // Turn a path into what Exposed wants, and turn on shared cache (so that other things can
    // connect to the DB and actually see the result).
    fun convertPathToURL(file: String): String {
        // Shared cache lets every connection in the process see the same database, not a private
        // copy.
        return "jdbc:sqlite:$file?cache=shared"
    }

    fun convertFileToURL(file: File): String {
        // toURI gives a "file:/..." form, so the result looks like
        // "jdbc:sqlite:file:/path?cache=shared".
        val s = file.toURI().toString()
        return convertPathToURL(s)
    }

    fun getRandomInMemoryDbURL(): String {
        // The name is drawn from 0..999999 with the unseeded default Random, so separate tests get
        // separate memory databases whatever the seed.
        return "jdbc:sqlite:file:${Random.nextInt(1000000)}?mode=memory&cache=shared"
    }

    /**
     * Open a connection to a database and get ready to do transactions on it.
     * If sqliteUrl is null, a random in-memory database is used.
     */
    fun open(sqliteUrl: String? = null): File? {
        if (sqliteUrl == null) {
            // Only the in-memory branch resets dbFile. A path or URL leaves its earlier value in
            // place.
            dbFile = null
            dbUrl = getRandomInMemoryDbURL()
        } else {
            dbUrl = if (sqliteUrl.startsWith("jdbc:")) {
                sqliteUrl
            } else {
                convertPathToURL(sqliteUrl)
            }
        }
        db = dbUrl?.let {
            Database.connect(it, driver = "org.sqlite.JDBC")
        } ?: run {
            throw RuntimeException("Not expecting a null dbUrl here!")
        }
        // This sets the isolation level globally for every later Exposed transaction, not only for
        // this db.
        TransactionManager.manager.defaultIsolationLevel = Connection.TRANSACTION_SERIALIZABLE
        if (dbFile == null) {
            // SQLite discards an in-memory database when its last connection closes. This extra
            // connection keeps it alive between transactions, until close().
            dbCon = DriverManager.getConnection(dbUrl)
        }

        return dbFile
    }

    @Throws(SQLException::class)
    fun close() {
        db = null
        // Closing this held connection lets an in-memory database be discarded.
        dbCon?.close()
        dbCon = null
    }

    /**
     * Initialize a database so that transactions can be done
     */
    fun createDBTables() {
        transaction(db) {
            SchemaUtils.create(UserTable, ExerciseTable, QuestionTable, SubmissionTable, QuestionGradeTable)
        }
    }

    fun fillRandomDB() {
        transaction(db) {
            // The order matters: tables before users, and users before exercises, because exercise
            // generation picks random existing user ids.
            createDBTables()
            createRandomUsers()
            createRandomExercises()
        }
    }

    enum class SqliteType {
        INTEGER, TEXT, NONE, REAL, NUMERIC
    }

    /**
     * The patterns are substring matches, checked in the order used by getSqliteType.
     */
    val INT_TYPE = Regex("INT", RegexOption.IGNORE_CASE)
    val TEXT_TYPE = Regex("CHAR|TEXT|CLOB", RegexOption.IGNORE_CASE)
    val REAL_TYPE = Regex("REAL|DOUBLE|FLOAT|SINGLE", RegexOption.IGNORE_CASE)
    val NUMERIC_TYPE = Regex("NUM|DEC|BOOL|DATE", RegexOption.IGNORE_CASE)

    /**
     * This member extension is visible only inside DBUtil and lets the type patterns read as
     * contains checks.
     */
    fun Regex.contains(text: CharSequence): Boolean = this.containsMatchIn(text)

    /**
     * Determine the SqliteType for a type being entered into a database
     */
    fun getSqliteType(t: String): SqliteType {
        // INT is tested first, so "FLOATING POINT" maps to INTEGER. "VARCHAR(50)" maps to TEXT and
        // "DECIMAL" maps to NUMERIC. Anything unmatched, including an empty type, maps to NONE.
        return when {
            INT_TYPE.contains(t) -> SqliteType.INTEGER
            TEXT_TYPE.contains(t) -> SqliteType.TEXT
            REAL_TYPE.contains(t) -> SqliteType.REAL
            NUMERIC_TYPE.contains(t) -> SqliteType.NUMERIC
            else -> SqliteType.NONE
        }
    }

    /**
     * Types match by class, not by spelling, so "VARCHAR(255)" and "TEXT" count as equivalent.
     */
    fun isEquivType(t1: String, t2: String) = getSqliteType(t1) == getSqliteType(t2)

    /**
     * Examine the table structure of a database to ensure that it has all the tables we need,
     * and all the fields in the tables that we need.  Make sure that Primary key structure of tables is preserved.
     */
    fun checkTableStructure() {
        transaction(db) {
            val tables = metadata.slice(metadata.tbl_name).select { metadata.type eq "table" }.map { it[metadata.tbl_name].toLowerCase() }
            // Exactly five tables are allowed, so any extra table also fails.
            Assert.assertEquals("You have ${tables.size} != 5 tables in the database!", 5, tables.size)
            for (table in TABLES) {
                val tblName = table.tableName
                Assert.assertTrue("You didn't create the table $table!", tables.contains(tblName.toLowerCase()))
                val statement = (db.connector() as Connection).createStatement()
                var numCols = 0
                // table_info gives one row per column. Its pk value is nonzero for key columns,
                // which getBoolean turns into true.
                val res = statement.executeQuery("pragma table_info('$tblName')")
                while (res.next()) {
                    val colName = res.getString("name")
                    val colType = res.getString("type")
                    val colPk = res.getBoolean("pk")
                    numCols++
                    val col = table.columns.find { it.name == colName.capitalize() }
                    if (col == null) {
                        Assert.fail("Table $tblName has an unknown column named $colName")
                    } else {
                        // Only the first word of the declared type is compared, so any modifiers
                        // after it are ignored.
                        val sqltype = col.columnType.sqlType().split("""\s+""".toRegex())[0]
                        Assert.assertTrue("Column $colName in table $tblName has type $colType instead of $sqltype",
                                isEquivType(sqltype, colType))
                        // A column counts as an expected key if either form of its DDL mentions a
                        // primary key.
                        val expectedPk = col.descriptionDdl().contains("primary key", true) ||
                                col.createStatement()[0].contains("primary key", true)
                        if (colPk) {
                            Assert.assertTrue("Column $colName in table $tblName should be a primary key" +
                                    "but is not!", expectedPk)
                        } else {
                            Assert.assertTrue("Column $colName in table $tblName should not be a primary key" +
                                    "but is!", !expectedPk)
                        }
                    }
                }
                // Together with the unknown-column failure above, this forces the column set to
                // match the table object exactly.
                Assert.assertEquals("Table $tblName has $numCols != ${table.columns.size} columns",
                        table.columns.size, numCols)
            }
        }
    }


    /**
     * Get the user with the given id from the database.  The userid here is the synthetic id
     * that was the primary key in the database, not the user's username.
     * Returns null if no such user exists.
     */
    fun getUser(id: Int) = transaction(db) {
        val dbuser = UserTable.select { UserTable.id eq id }.toList()
        // Zero rows and duplicate rows both yield null.
        if (dbuser.size != 1)
            null
        else
            User(dbuser[0][UserTable.username], dbuser[0][UserTable.firstname], dbuser[0][UserTable.lastname])
    }

    /**
     * Get the user id from the database for a user with the given username.  Will return -1 if no
     * such user exists.
     */
    fun getUserId(name: String) = transaction(db) {
        val dbuser = UserTable.select { UserTable.username eq name }.toList()
        // As with getUser, a duplicated username also gives -1.
        if (dbuser.size != 1) -1 else dbuser[0][UserTable.id]
    }

    /**
     * Get the Exercise object for the exercise with the given exercise id.
     * Returns null if no such exercise exists.
     */
    fun getExercise(id: Int) = transaction(db) {
        val dbex = ExerciseTable.select { ExerciseTable.id eq id }.toList()
        if (dbex.size != 1)
            null
        else {
            val ex = Exercise(id, dbex[0][ExerciseTable.name], Date(dbex[0][ExerciseTable.due]))
            // The map result is discarded. It is used only to add questions in id order.
            QuestionTable.select { QuestionTable.exid eq id }.orderBy(QuestionTable.id).map {
                ex.addQuestion(it[QuestionTable.name], it[QuestionTable.desc], it[QuestionTable.points])
            }
            ex
        }
    }

    /**
     * Get the submission with the given submission id, or null if it does not exist
     */
    fun getSubmission(id: Int) = transaction(db) {
        val dbsub = SubmissionTable.select { SubmissionTable.id eq id }.toList()
        if (dbsub.size != 1)
            null
        else {
            val sid = dbsub[0][SubmissionTable.id]
            val uid = dbsub[0][SubmissionTable.uid]
            val eid = dbsub[0][SubmissionTable.eid]
            val time = Date(dbsub[0][SubmissionTable.time])
            // Ordering by qid makes index i the grade for question i + 1, which
            // checkSubmissionStatement depends on.
            val grades = QuestionGradeTable.select { QuestionGradeTable.sid eq id }
                    .orderBy(QuestionGradeTable.qid).map { it[QuestionGradeTable.grade] }
            // The user or exercise can be null if its row is missing or duplicated.
            Submission(sid, getUser(uid), getExercise(eid), time, grades.toFloatArray())
        }
    }

    /**
     * Get the password associated with the user with the given id.
     * Returns null if no such user exists.
     */
    fun getPassword(id: Int): String? = transaction(db) {
        val dbuser = UserTable.select { UserTable.id eq id }.toList()
        if (dbuser.size != 1) null else dbuser[0][UserTable.password]
    }

    /**
     * Get the total number of users in the database.
     */
    fun getNumUsers() = transaction(db) {
        UserTable.selectAll().count()
    }

    /**
     * Get the total number of exercises in the database.
     */
    fun getNumExercises() = transaction(db) {
        ExerciseTable.selectAll().count()
    }

    /**
     * Check that the user stored under the given id matches the expected user and password.
     */
    fun checkUser(id: Int, user: User, pass: String) {
        transaction(db) {
            // Matching by username or id means a wrong id or a duplicate username returns two rows
            // and fails the next check.
            val dbuser = UserTable.select { (UserTable.username eq user.username) or (UserTable.id eq id)}.toList()
            Assert.assertTrue("The user was not added!", dbuser.size > 0)
            Assert.assertTrue("The returned ID belongs to a different user!", dbuser.size < 2)
            Assert.assertEquals("The returned id belongs to a different user!",
                    id, dbuser[0][UserTable.id])
            Assert.assertEquals("The returned username belongs to a different user!",
                    user.username, dbuser[0][UserTable.username])
            Assert.assertEquals("The returned Firstname is incorrect!", user.firstname,
                    dbuser[0][UserTable.firstname])
            Assert.assertEquals("The returned Lastname is incorrect!", user.lastname,
                    dbuser[0][UserTable.lastname])
            Assert.assertEquals("The returned password is incorrect!", pass,
                    dbuser[0][UserTable.password])
        }
    }

    /**
     * Check whether the exercise we've found matches the expected exercise.
     */
    fun checkExercise(ex: Exercise) {
        transaction(db) {
            // An inner join returns no rows for an exercise without questions, which is why
            // existence is checked separately.
            val dbex = ExerciseTable.join(QuestionTable, JoinType.INNER, ExerciseTable.id, QuestionTable.exid)
                    .select { ExerciseTable.id eq ex.id }
                .orderBy(QuestionTable.id)
                    .toList()
            // Let's start by checking that the exercise was added at all
            Assert.assertTrue("The exercise was not added!", ExerciseTable.select { ExerciseTable.id eq ex.id }.count() > 0)
            Assert.assertTrue("The are ${dbex.size} != ${ex.questions.size} questions for the exercise!",
                    dbex.size == ex.questions.size)
            ex.questions.forEachIndexed { i, q ->
                Assert.assertTrue("Question $i was not added!", dbex.size > i)
                val name = dbex[i][QuestionTable.name]
                val desc = dbex[i][QuestionTable.desc]
                val points = dbex[i][QuestionTable.points]
                Assert.assertEquals("Question $i's name is incorrect", q.name, name)
                Assert.assertEquals("Question $i's description is incorrect", q.desc, desc)
                Assert.assertEquals("Question $i's points are incorrect", q.points, points)
            }
        }
    }


    /**
     * Check whether the submission we've found matches the expected submission.
     */
    fun checkSubmission(sub: Submission) {
        transaction(db) {
            val dbsub = SubmissionTable.select { SubmissionTable.id eq sub.id }.toList()
            Assert.assertTrue("The submission was not added, or the returned id isn't the right one!",
                    dbsub.size == 1)
            Assert.assertEquals("The submission isn't pointing to the right exercise!",
                    sub.exercise.id, dbsub[0][SubmissionTable.eid])
            val uid = getUserId(sub.user.username)
            Assert.assertEquals("The submission isn't pointing to the right user!",
                    uid, dbsub[0][SubmissionTable.uid])
            Assert.assertEquals("The submission doesn't have the right submission time!",
                    sub.submissionTime.time,dbsub[0][SubmissionTable.time])
        }
    }

    /**
     * This method returns all possible combinations of students and exercises (though restricted to those
     * with at least minsubs submissions)
     */
    fun getSubmissionSortingCandidates(minsubs: Int) = transaction(db) {
        // Each row is one (user, exercise) pair with at least minsubs submissions.
        SubmissionTable
                .slice(SubmissionTable.id.count(), SubmissionTable.uid, SubmissionTable.eid)
                .selectAll()
                .groupBy(SubmissionTable.uid, SubmissionTable.eid)
                .having { SubmissionTable.id.count() greaterEq minsubs }
                .toList().map { row ->
                    val uid = row[SubmissionTable.uid]
                    val eid = row[SubmissionTable.eid]
                    val subs = SubmissionTable
                            .slice(SubmissionTable.id)
                            .select { SubmissionTable.uid eq uid and (SubmissionTable.eid eq eid) }
                            .map { getSubmission(it[SubmissionTable.id]) ?: throw Exception("Nooooo!!!") }
                    MultiSubmissions(uid, eid, subs)
                }
    }

    data class MultiSubmissions(val uid: Int, val eid: Int, val subs: List<Submission>)

    /**
     * Run checks on the student statment for getting last/best submissions.
     * The parameters of the statement should be:
     * 1) the username
     * 2) the exercise id
     * 3) the number of total questions
     *
     * The result of the statement should be a table containing the following columns:
     * 1) SubmissionId
     * 2) SubmissionTime
     * 3) QuestionId
     * 4) Grade
     *
     * The result table that is returned should have one row per question from the corresponding
     * exercise, all with the same SubmissionId and SubmissionTime, and QuestionId should be numbered
     * from 1..Exercise size.
     *
     * @param st A prepared statement for a query of type that looks at submissions and selects
     * according to some criteria, and returns a form corresponding to the table above.
     * @param sortOrder A sort order of submissions which governs our checks above.
     */
    fun checkSubmissionStatement(st: PreparedStatement, sortOrder: Comparator<Submission>) {
        /**
         * At least three submissions per pair are required, so that choosing the first under
         * sortOrder is a real choice.
         */
        val candidates = getSubmissionSortingCandidates(3)
        for (submissions in candidates) {
            val (uid, eid, subs) = submissions
            // sortedWith is stable, so among equal keys the submission listed first by the query
            // is expected.
            val first = subs.sortedWith(sortOrder)[0]
            val ex = getExercise(eid) ?: throw Exception("Aaaa!")
            val user = getUser(uid) ?: throw Exception("Eeeee!")
            st.setString(1, user.username)
            st.setInt(2, eid)
            // Parameter 3 is the question count, which the statement is expected to use as its
            // LIMIT.
            st.setInt(3, ex.questions.size)
            val res = st.executeQuery()
            var num = 0
            while(res.next()) {
                num ++
                Assert.assertEquals("You didn't sort the results correctly (result $num is from the wrong submission)!",
                        first.id, res.getInt("SubmissionId"))
                // QuestionId must equal the row number, so rows must come back in question order
                // starting at 1.
                Assert.assertEquals("You didn't sort the results correctly (result $num is question ${res.getInt("QuestionId")})!",
                        num, res.getInt("QuestionId"))
                Assert.assertEquals("You didn't output the correct grade (for question $num of submission ${first.id})!",
                        first.questionGrades[num-1], res.getFloat("Grade"))
                Assert.assertEquals("You didn't output the correct submission time (for question $num of submission ${first.id})!",
                        first.submissionTime.time, res.getLong("SubmissionTime"))
            }
            // The row count must equal the question count exactly, so an empty result also fails.
            Assert.assertEquals("You returned an incorrect number of question grades for submission ${first.id}/exercise ${first.exercise.id} (hint: param 3 should be LIMIT param)",
                    ex.questions.size, num)
        }
    }

    fun checkLastSubmissionStatement(st: PreparedStatement) = checkSubmissionStatement(st,
            compareByDescending { it.submissionTime.time })

    fun checkBestSubmissionStatement(st: PreparedStatement) = checkSubmissionStatement(st,
            compareByDescending { sub -> var acc = 0.0
                sub.questionGrades.mapIndexed { i,grade -> acc += grade*sub.exercise.questions[i].points }
                acc
            })

}
