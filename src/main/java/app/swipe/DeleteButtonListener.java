package app.swipe;

/**
 * Only stores callback and adds no methods of its own.
 */
public class DeleteButtonListener implements SwipeDeleteCallback.SwipeActionListener {

    public final NotificationSwipeCallback callback;

    public DeleteButtonListener(NotificationSwipeCallback callback) {
        this.callback = callback;

    }
}
