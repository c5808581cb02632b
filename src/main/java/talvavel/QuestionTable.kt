/*
 * Exposed schema for the questions within an exercise, each with a name, description text and
 * integer points.
 */
package talvavel

import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Table

object QuestionTable : Table() {
    /**
     * Composite primary key with id, so the same question id can appear under different exercises.
     */
    val exid: Column<Int> = integer("ExerciseId").primaryKey()
    val id: Column<Int> = integer("QuestionId").primaryKey()
    val name: Column<String> = text("Name")
    val desc: Column<String> = text("Desc")
    val points: Column<Int> = integer("Points")
}
