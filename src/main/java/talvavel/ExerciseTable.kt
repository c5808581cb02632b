/*
 * Declares the Exposed table schema for exercises, each with a name and a due value.
 */
package talvavel

import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Table

object ExerciseTable : Table() {
    val id: Column<Int> = integer("ExerciseId").autoIncrement().primaryKey()
    val name: Column<String> = text("Name")
    val due: Column<Long> = long("DueDate")
}
