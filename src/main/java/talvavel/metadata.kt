package talvavel

import org.jetbrains.exposed.sql.Table

// Maps SQLite's built-in schema table.
object metadata : Table("sqlite_master") {
    val type = text("type")
    val name = text("name")
    /**
     * For an index or trigger, the table it belongs to.
     */
    val tbl_name = text("tbl_name")
}
