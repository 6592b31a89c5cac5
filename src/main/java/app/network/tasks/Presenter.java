package app.network.tasks;

/**
 * Marker for the objects AppComponents keeps as its API access (ApiClient through BasePresenter).
 * It declares no members.
 */
public interface Presenter {
}
