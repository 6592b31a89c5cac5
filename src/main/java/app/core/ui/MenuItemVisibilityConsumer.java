package app.core.ui;

import android.view.MenuItem;

import io.reactivex.functions.Consumer;

/**
 * Shows and enables the menu item when a value is received.
 */
public final class MenuItemVisibilityConsumer implements Consumer {

    public final MenuItem menuItem;

    public MenuItemVisibilityConsumer(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    @Override
    public void accept(Object value) {
        // A value that is not a Long throws ClassCastException here.
        Long capabilities = (Long) value;
        // The item is shown and enabled whatever value arrives.
        menuItem.setVisible(true).setEnabled(true);
    }
}
