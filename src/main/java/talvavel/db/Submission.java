package talvavel.db;

import java.util.Date;

/**
 * A submission: its user, exercise, time, and one grade per question in question order.
 */
public class Submission {
    public int id;
    public User user;
    public Exercise exercise;
    public Date submissionTime;
    public float[] questionGrades;

    public Submission(int id, User user, Exercise exercise, Date submissionTime, float[] questionGrades) {
        this.id = id;
        this.user = user;
        this.exercise = exercise;
        this.submissionTime = submissionTime;
        this.questionGrades = questionGrades;
    }
}
