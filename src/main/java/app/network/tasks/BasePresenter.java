/*
 * Abstract base for Presenter implementations; its body is empty, so subclasses provide every
 * method.
 */
package app.network.tasks;

public abstract class BasePresenter implements Presenter {
}
