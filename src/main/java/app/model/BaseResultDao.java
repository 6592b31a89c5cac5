package app.model;

/**
 * What callers holding only the database interface use of the results DAO (ResultDao).
 */
public interface BaseResultDao {
    /**
     * Number of stored results with this score.
     */
    int countByScore(int score);
}
