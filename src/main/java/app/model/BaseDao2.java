package app.model;

/**
 * What callers holding only the database interface use of the results DAO (ResultDao).
 */
public interface BaseDao2 {
    /**
     * Number of stored results with this score.
     */
    int countByScore(int score);
}
