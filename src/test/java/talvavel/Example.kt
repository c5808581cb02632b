/*
 * Runs DBUtil end to end and defines the two statements the tests reuse. main seeds a util from
 * the first argument, default 1, opens the optional path, fills and checks it, then prints user 1,
 * exercise 1 and submission 1, checking each. Each statement is prepared, checked and closed in
 * turn; a failing statement check is printed rather than thrown, so both run, while any other
 * failed check ends the run.
 */
package talvavel

// The caller's part: fill a database, check it, read it back, and check two statements of its own.
// Run: mvn -q test-compile exec:java -Dexec.args="SEED [PATH]"

// Parameters: username, exercise id, LIMIT. One row a question of the chosen submission.
private const val SUBMISSION_ROWS = """
    SELECT s.SubmissionId, s.SubmissionTime, g.QuestionId, g.Grade
    FROM Submission s
    JOIN User u ON u.UserId = s.UserId
    JOIN QuestionGrade g ON g.SubmissionId = s.SubmissionId
    WHERE u.Username = ? AND s.ExerciseId = ?"""

/**
 * DESC on time puts the newest submission's rows first and QuestionId orders them within it, so a
 * LIMIT equal to its question count leaves only that submission's rows.
 */
const val LAST_SUBMISSION_SQL = "$SUBMISSION_ROWS ORDER BY s.SubmissionTime DESC, g.QuestionId LIMIT ?"

/**
 * The correlated subquery scores each submission as the sum of grade times points; grades 0.5 and
 * 1.0 on 20- and 100-point questions score 110, and the highest score comes first.
 */
const val BEST_SUBMISSION_SQL = """$SUBMISSION_ROWS
    ORDER BY (SELECT SUM(g2.Grade * q.Points) FROM QuestionGrade g2
              JOIN Question q ON q.ExerciseId = s.ExerciseId AND q.QuestionId = g2.QuestionId
              WHERE g2.SubmissionId = s.SubmissionId) DESC, g.QuestionId
    LIMIT ?"""

fun main(args: Array<String>) {
    val util = DBUtil(args.getOrNull(0)?.toInt() ?: 1)
    util.open(args.getOrNull(1))
    util.fillRandomDB()
    util.checkTableStructure()
    println("users: ${util.getNumUsers()}, exercises: ${util.getNumExercises()}")

    val user = util.getUser(1)!!
    println("user 1: ${user.username} (${user.firstname} ${user.lastname}), password ${util.getPassword(1)}")
    util.checkUser(1, user, util.getPassword(1)!!)

    val ex = util.getExercise(1)!!
    println("exercise 1: ${ex.name}, due ${ex.due}")
    ex.questions.forEach { println("  ${it.name} (${it.points} points): ${it.desc}") }
    util.checkExercise(ex)

    val sub = util.getSubmission(1)!!
    println("submission 1: by ${sub.user.username} for exercise ${sub.exercise.id} at ${sub.submissionTime}, " +
            "grades ${sub.questionGrades.joinToString()}")
    util.checkSubmission(sub)

    for ((name, sql, check) in listOf(
            Triple("last", LAST_SUBMISSION_SQL, util::checkLastSubmissionStatement),
            Triple("best", BEST_SUBMISSION_SQL, util::checkBestSubmissionStatement))) {
        val st = util.dbCon!!.prepareStatement(sql)
        try {
            check(st)
            println("$name-submission statement: passed")
        } catch (e: AssertionError) {
            println("$name-submission statement: failed: ${e.message}")
        }
        st.close()
    }
    util.close()
}
