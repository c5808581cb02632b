/*
 * Plain data holder for an exercise: public fields for id, name and due date, and addQuestion
 * builds each Question from three values and appends it to the questions list.
 */
package talvavel.db;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An exercise with its questions, in the order they were added.
 */
public class Exercise {
    public int id;
    public String name;
    public Date due;
    /**
     * Starts empty for each new exercise and, being public, can also be changed without
     * addQuestion.
     */
    public List<Question> questions = new ArrayList<>();

    public Exercise(int id, String name, Date due) {
        this.id = id;
        this.name = name;
        this.due = due;
    }

    public void addQuestion(String name, String desc, int points) {
        questions.add(new Question(name, desc, points));
    }

    public static class Question {
        public String name;
        public String desc;
        public int points;

        public Question(String name, String desc, int points) {
            this.name = name;
            this.desc = desc;
            this.points = points;
        }
    }
}
