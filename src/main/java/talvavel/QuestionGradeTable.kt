/*
 * Exposed schema holding one float grade for each submission and question pair.
 */
package talvavel

import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Table

object QuestionGradeTable : Table() {
    /**
     * Together with qid, this forms the composite primary key.
     */
    val sid: Column<Int> = integer("SubmissionId").primaryKey()
    val qid: Column<Int> = integer("QuestionId").primaryKey()
    val grade: Column<Float> = float("Grade")
}
