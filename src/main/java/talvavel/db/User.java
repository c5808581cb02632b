package talvavel.db;

/**
 * A user as DBUtil reads it back; the password is kept apart.
 */
public class User {
    public String username;
    public String firstname;
    public String lastname;

    public User(String username, String firstname, String lastname) {
        this.username = username;
        this.firstname = firstname;
        this.lastname = lastname;
    }
}
