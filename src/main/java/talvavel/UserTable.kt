/*
 * Exposed schema for user accounts with an auto-numbered id, names and password text.
 */
package talvavel

import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Table

object UserTable : Table() {
    val id: Column<Int> = integer("UserId").autoIncrement().primaryKey()
    /**
     * The unique index rejects any insert of a second row with an existing username.
     */
    val username: Column<String> = text("Username").uniqueIndex()
    val firstname: Column<String> = text("Firstname")
    val lastname: Column<String> = text("Lastname")
    val password: Column<String> = text("Password")
}
