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
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.count
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.or
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transactionManager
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
                                    it[sid] = newsid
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
        // copy. SQLite reads ?cache=shared only in a "file:" URI; after a plain path it would be
        // part of the file's name.
        return "jdbc:sqlite:file:${file.removePrefix("file:")}?cache=shared"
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
        // This sets the isolation level on this db's own transaction manager, so its transactions
        // run at SERIALIZABLE whatever other databases are open.
        db.transactionManager.defaultIsolationLevel = Connection.TRANSACTION_SERIALIZABLE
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
                    .filterNot { it.startsWith("sqlite_") }
            // Exactly five tables of the database's own are allowed, so any extra table also fails.
            // SQLite's internal tables (sqlite_sequence, made for AUTOINCREMENT keys) don't count.
            Assert.assertEquals("You have ${tables.size} != ${TABLES.size} tables in the database!", TABLES.size, tables.size)
            for (table in TABLES) {
                val tblName = table.tableName
                Assert.assertTrue("You didn't create the table $tblName!", tables.contains(tblName.toLowerCase()))
                // The transaction's own connection, closed with its statements when the transaction ends.
                val statement = connection.createStatement()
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
                        // primary key, or if it is one of its table's composite-key columns, which
                        // only the table's own statement names after "PRIMARY KEY (".
                        val expectedPk = col.descriptionDdl().contains("primary key", true) ||
                                col.createStatement()[0].contains("primary key", true) ||
                                table.createStatement()[0].substringAfter("PRIMARY KEY (", "")
                                        .substringBefore(")").split(", ").contains(col.name)
                        if (colPk) {
                            Assert.assertTrue("Column $colName in table $tblName should not be a primary key " +
                                    "but is!", expectedPk)
                        } else {
                            Assert.assertTrue("Column $colName in table $tblName should be a primary key " +
                                    "but is not!", !expectedPk)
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

/**
 * Every table object belongs in this list, since code that goes over TABLES sees no other. The
 * shown tables declare no references to one another, so nothing in their definitions forces this
 * order.
 */
val TABLES: List<Table> = listOf(
    UserTable,
    ExerciseTable,
    QuestionTable,
    SubmissionTable,
    QuestionGradeTable
)

/**
 * Filler text for generated names and descriptions. Its lines carry no margin prefix, so
 * trimMargin() only drops the blank first and last lines. The text therefore starts with "Lorem"
 * and has no leading whitespace, which keeps the whitespace split below from yielding an empty
 * first word. lorem must stay above wordList and descList: top-level properties initialize in file
 * order, and reading it before its initializer runs gives null and fails when the file is loaded.
 */
val lorem: String = """
Lorem ipsum dolor sit amet, consectetur adipiscing elit. Integer semper accumsan semper. Nullam nec turpis ut ligula luctus consequat. Phasellus justo justo, pulvinar non odio eget, ullamcorper maximus est. Phasellus vitae semper enim. Vestibulum ante ipsum primis in faucibus orci luctus et ultrices posuere cubilia Curae; Nulla in hendrerit nibh, in ullamcorper nisi. Proin vel condimentum ex. Sed dapibus erat libero, sit amet blandit libero convallis a. Praesent id tincidunt orci.
Nam quis mi lorem. Fusce et risus mauris. Aenean sit amet quam a eros pretium accumsan sit amet vel metus. Donec hendrerit velit ut dui tincidunt, pellentesque dictum nulla consectetur. Morbi dignissim, lectus ut ultricies varius, odio lorem lobortis est, quis ornare augue tortor vitae mauris. Nunc ac sodales elit, et feugiat sem. Aenean laoreet fermentum porttitor. Sed elit velit, efficitur et vestibulum vitae, fermentum dapibus odio. Aenean iaculis tellus id nisl venenatis, at faucibus libero mattis. Fusce ac tristique elit. Vivamus accumsan elit sit amet libero tincidunt sollicitudin.
Vivamus eleifend iaculis est ac rutrum. Sed elementum risus sit amet sem tempus convallis. Integer a rhoncus lectus. Suspendisse lobortis est vitae laoreet cursus. Etiam elit dui, mollis sit amet dapibus quis, blandit et neque. Nam consectetur nulla ut ultrices vulputate. Curabitur ipsum lectus, sagittis non pulvinar et, ultrices sed ante. Praesent eget volutpat mauris. Integer enim nisi, fringilla consequat enim sed, fringilla imperdiet est. Vestibulum dictum, nibh eget mattis hendrerit, massa augue cursus enim, at finibus arcu eros et mauris. Donec sed consectetur mauris. Aenean id lacus feugiat, tempus orci eget, viverra justo.
Sed consectetur nulla non augue congue vehicula at in purus. Curabitur iaculis leo quis mi suscipit consequat. Pellentesque eget justo dapibus, hendrerit justo ut, blandit lacus. Duis vel nibh tincidunt, aliquet leo et, pellentesque arcu. Suspendisse potenti. Sed cursus lobortis volutpat. Donec cursus mi id metus condimentum, vel sollicitudin tellus pulvinar. Etiam ut fringilla sem. Nam non sodales lectus. Phasellus vel purus tortor. Cras sed odio ut nibh pulvinar auctor.
Suspendisse lectus sapien, feugiat at ligula vel, efficitur suscipit erat. Sed consectetur tristique nibh, id malesuada orci aliquet tincidunt. Mauris et sapien eget leo ornare cursus eget a urna. Duis elit enim, tristique et maximus ut, cursus quis magna. Nulla tincidunt metus pellentesque hendrerit vehicula. Ut eu arcu vehicula, dignissim mi sed, ultrices ligula. Morbi justo neque, mollis nec dictum non, efficitur id mi. Aenean efficitur mi metus, at porttitor dui iaculis a. Praesent feugiat neque eu arcu tincidunt bibendum. Donec feugiat ac elit in congue. Etiam fermentum nisl eu purus accumsan rutrum. Nullam ullamcorper lectus nec nibh scelerisque sodales. Fusce cursus congue enim vitae pulvinar. Morbi placerat magna condimentum libero lacinia condimentum.
Sed nec interdum nulla, sit amet mattis odio. Sed ac erat ligula. Nam suscipit bibendum sem quis lobortis. Nunc malesuada sed est eget efficitur. Nulla volutpat elementum ante eget aliquet. Maecenas non felis ac lorem tincidunt venenatis. In odio ex, interdum at suscipit vel, aliquam non massa. Nunc mattis commodo faucibus. Sed pretium fringilla ante id ultricies. Nulla aliquet malesuada orci, vitae tincidunt diam bibendum sit amet. Nam scelerisque fringilla nibh, eget congue purus suscipit eget. Suspendisse venenatis malesuada lectus a commodo. Vivamus quis fermentum quam, sed ultrices purus. Nunc massa neque, convallis vitae rhoncus ac, viverra nec neque. Mauris mauris arcu, dapibus in libero et, facilisis varius leo.
Vestibulum consequat tortor id tellus imperdiet, sed tristique nunc lacinia. Nulla nisi neque, viverra id fermentum quis, convallis a velit. Integer ultricies nisl sed felis congue, in pharetra nibh faucibus. Cras pretium efficitur mauris. Donec vel interdum ipsum, in molestie ligula. Proin luctus orci vel nisi faucibus, id lacinia dolor efficitur. Duis fringilla eu felis ultrices consequat. Donec sit amet dolor lacus. Vestibulum at laoreet sem, vel accumsan ligula. Vivamus eu ligula ut justo eleifend porta. Donec ante lacus, vulputate a posuere eget, pretium ac erat. Sed tincidunt tortor ligula, eu egestas sem cursus in. Fusce vel feugiat felis. Quisque dignissim a justo et vehicula. Fusce luctus urna ut enim vulputate ornare. Mauris malesuada arcu non tellus elementum, vel euismod massa auctor.
Integer lacinia augue felis, sit amet mollis leo bibendum a. In fringilla, enim a dapibus auctor, metus purus accumsan justo, eget porttitor odio est sed nisl. Nullam quis finibus neque, a porta mauris. Cras ac ultricies sem. Sed sit amet porttitor tellus, ac ullamcorper mauris. Aenean id velit libero. Class aptent taciti sociosqu ad litora torquent per conubia nostra, per inceptos himenaeos. Sed eu nibh ex. Integer libero felis, molestie a nisl ut, ullamcorper luctus diam.
Vivamus tempor, metus ac maximus molestie, sapien arcu fermentum ex, non fringilla orci nisl quis orci. Morbi et feugiat magna. Suspendisse lectus lorem, venenatis nec mauris non, porta finibus justo. Cras convallis nisl tristique erat gravida euismod. Curabitur auctor arcu non mauris mollis, a lobortis erat aliquam. Sed ullamcorper gravida elit, ut feugiat lacus semper ut. Nullam quam turpis, malesuada eu elit quis, elementum lacinia diam.
Pellentesque dapibus ac est a scelerisque. Suspendisse gravida nec neque quis blandit. Ut quis nibh imperdiet, consequat magna in, vulputate elit. Praesent vel erat sed urna pretium dignissim eu vitae sapien. Class aptent taciti sociosqu ad litora torquent per conubia nostra, per inceptos himenaeos. Sed placerat vestibulum convallis. Cras at odio elit. Quisque nec volutpat magna.
Donec eu tellus convallis, suscipit dolor eget, pretium metus. Maecenas vel nulla lacus. Nunc tristique urna sed sem vestibulum, et viverra sapien placerat. Integer nibh urna, consequat nec aliquet vel, faucibus in tortor. Nulla porta gravida lacinia. In placerat lorem sed neque luctus vehicula. Morbi sollicitudin ipsum tellus, quis iaculis turpis cursus non. Sed non turpis ac arcu aliquam pretium non in urna. Duis eu mattis dui. Sed at neque vitae ligula dignissim accumsan eu at lectus. Donec varius at dolor sit amet maximus. Sed ut nisl vitae enim consectetur ullamcorper. Ut non interdum ex, vitae tempus tortor.
Curabitur varius non augue et euismod. Maecenas rutrum nec leo ultrices mollis. Ut orci diam, tempus et volutpat sed, varius ac enim. Morbi euismod pulvinar diam, vel efficitur ex posuere at. Proin venenatis sit amet est ac venenatis. Morbi non nisl in mi sodales commodo. Quisque fermentum convallis egestas. Nulla facilisi. Orci varius natoque penatibus et magnis dis parturient montes, nascetur ridiculus mus. Sed convallis bibendum neque in dapibus. Donec posuere libero elit, vel posuere eros placerat eget. In et sodales libero, at egestas turpis. Mauris ut ante quis diam vehicula maximus. Phasellus euismod nisl non mi volutpat luctus. In et aliquet ligula, vel iaculis erat.
Curabitur maximus risus eget eros sagittis, in aliquam eros lacinia. Quisque ac mi egestas, accumsan orci vel, suscipit turpis. Cras pellentesque sapien in mauris egestas, ac rutrum elit suscipit. Curabitur bibendum id ex at posuere. Praesent orci justo, vulputate ac faucibus non, pellentesque ac nibh. Ut tempor mi id nunc euismod luctus. Cras lacinia sit amet diam in suscipit. Donec in suscipit nisi, in convallis sem. Phasellus at quam est. Nulla velit lorem, volutpat vitae tellus a, consequat suscipit sem. Etiam elementum, turpis eu egestas hendrerit, mi libero accumsan mi, ac varius sapien lectus in orci. Aliquam tempor ultrices mi, non gravida felis lacinia vitae. Integer gravida mauris a massa malesuada, id vestibulum leo commodo. In sagittis ultricies neque, eu pretium nisi.
Nam urna ante, interdum placerat malesuada at, porta in diam. Integer mi eros, maximus quis ultrices id, suscipit eu lacus. Sed facilisis bibendum neque et vulputate. Sed eu maximus sem. Quisque et pellentesque lectus. Nullam volutpat, diam sit amet placerat tempus, nulla turpis dictum ex, ac mattis urna eros sit amet elit. Praesent scelerisque elit diam, dapibus auctor leo pharetra pretium. Pellentesque vel ligula nisl. Phasellus vulputate erat eget ligula tincidunt sodales. Nulla vitae dapibus tortor, quis iaculis neque. Quisque tincidunt dui sit amet diam pharetra efficitur. Nunc eu velit vitae diam cursus eleifend. Nunc sed congue elit. Quisque consequat erat augue, vel volutpat est euismod id. Vivamus mollis leo nec eros finibus congue. Donec maximus dignissim eros, quis sollicitudin est ultricies vitae.
Etiam lobortis vel dolor vel finibus. Sed tempor, libero quis vehicula fringilla, ligula ligula interdum nisi, quis sagittis elit quam in augue. Nullam pharetra nec nibh at placerat. Ut tincidunt elit sit amet nibh laoreet, nec dapibus velit tincidunt. Morbi facilisis vel enim non egestas. Phasellus at justo sit amet nisi efficitur semper et ut ipsum. Fusce malesuada condimentum nisi, id porta elit hendrerit ut. Proin blandit sed dolor in semper. Aliquam efficitur placerat elementum. Cras vel nulla vel tortor pharetra finibus. Aliquam congue diam vitae arcu iaculis, a facilisis ligula tincidunt. Fusce vel odio non purus rutrum efficitur dignissim vel tortor. Donec at turpis luctus magna ullamcorper porta. Vivamus porttitor sem ut sapien vulputate, eget aliquet neque maximus.
Nunc accumsan mi nec metus aliquet tempus. Pellentesque ut fringilla dolor. Nulla id convallis enim. Sed sit amet tortor in libero molestie iaculis a a turpis. Maecenas in justo tempor, gravida odio vitae, ornare velit. Vestibulum sit amet euismod tortor. Nulla at gravida arcu. Mauris accumsan lectus ante, ut dictum massa cursus nec. Fusce gravida turpis eget rhoncus bibendum. In elementum arcu sit amet nibh aliquam, et egestas magna hendrerit. Sed eleifend luctus interdum. Pellentesque maximus mauris erat, vitae vehicula orci mattis eu. In sodales viverra nulla in sollicitudin. Morbi faucibus malesuada lacinia.
Praesent ante lacus, auctor eget dui vitae, molestie lobortis eros. In vulputate odio at semper varius. Curabitur ligula ligula, volutpat sed imperdiet nec, aliquam nec mauris. In id sem arcu. Pellentesque aliquet hendrerit augue ut fermentum. Vivamus euismod euismod lectus at sagittis. In convallis leo in augue lobortis ultricies. Vestibulum sed velit molestie, mollis lacus eu, ornare nibh. Nullam ultricies faucibus sollicitudin. Quisque maximus lacus nec lacinia aliquam.
Morbi dapibus, erat eu rhoncus pharetra, metus est dictum est, in pretium nisi diam vitae lorem. Phasellus egestas felis id arcu vestibulum ultricies. Curabitur facilisis, neque ac consectetur dictum, leo quam ullamcorper massa, a cursus magna libero eu justo. Nulla cursus egestas pretium. Praesent eu facilisis est. Vivamus mattis turpis lacus, a tincidunt orci semper quis. Pellentesque sit amet augue vestibulum, finibus lorem ut, viverra erat. Nunc in risus semper, porttitor tortor eget, molestie ipsum. Pellentesque accumsan metus a leo tincidunt, aliquam cursus mi accumsan. Phasellus imperdiet venenatis feugiat. Vestibulum tempus feugiat felis, sit amet fringilla eros pharetra et. Suspendisse vulputate sollicitudin leo. Orci varius natoque penatibus et magnis dis parturient montes, nascetur ridiculus mus. Fusce euismod dapibus mauris vel convallis.
Etiam tincidunt enim vitae metus ultrices, at suscipit metus feugiat. Nulla facilisi. Vestibulum convallis lorem mi, sed ultrices dolor consequat ut. Suspendisse potenti. Duis aliquet sodales velit, non eleifend ligula condimentum eu. Quisque vestibulum arcu augue, eget semper nulla convallis at. Vivamus feugiat luctus nisi et tempor. Proin odio massa, rutrum sit amet felis eu, condimentum imperdiet augue. Nulla facilisi. Sed consequat finibus justo eget cursus. Proin tincidunt justo at euismod aliquam. Curabitur mattis justo lobortis ipsum porttitor gravida. Quisque eget magna dolor. Phasellus a orci a lacus eleifend tristique id eget enim.
Nunc quis est malesuada, accumsan dui eu, fermentum libero. In aliquet dolor quam, sit amet sagittis quam vestibulum at. Integer ac elit leo. Pellentesque laoreet posuere odio eu finibus. Nulla facilisis laoreet ipsum ut tempor. Curabitur ut mi fermentum, mattis lacus non, efficitur nulla. Nulla tristique lobortis sapien, eget euismod nunc cursus id. Integer congue sodales massa, vel lacinia mauris. Nulla sodales lorem sapien, sed feugiat odio efficitur et. Sed imperdiet nisi nec orci gravida, tristique dictum erat ultricies. Sed pulvinar ornare diam ut blandit.
""".trimMargin()

// Distinct lowercase words of the text, punctuation removed
val wordList: List<String> = lorem.toLowerCase().replace("""\p{Punct}+""".toRegex(), "").split("""\s+""".toRegex()).distinct()

// Sentences of the text, split on periods
val descList: List<String> = """\.\s+""".toRegex().replace(lorem, ".").split(".")

/**
 * Picks uniformly from wordList. Because wordList is deduplicated, every distinct word is equally
 * likely no matter how often it appears in the text. For example, "Curae; Nulla" contributes
 * "curae" and "nulla", and the many occurrences of "sed" count once. Pass a seeded Random for
 * repeatable output; the default is the shared unseeded generator.
 */
fun getRandomWord(rand: Random = Random): String = wordList.random(rand)
/**
 * Picks uniformly from descList. A period plus any following whitespace, spaces or line breaks, is
 * replaced by a bare period before splitting. So no entry starts with a space, and none keeps its
 * closing period: "ex. Sed dapibus" becomes "ex.Sed dapibus" and splits into "...ex" and "Sed
 * dapibus...". Semicolons and commas never split a sentence. Seeding works as for getRandomWord.
 */
fun getRandomDesc(rand: Random = Random): String = descList.random(rand)
