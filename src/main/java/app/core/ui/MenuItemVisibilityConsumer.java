package app.core.ui;

import android.view.MenuItem;

import com.zenvodor.egambit.common.activities.PackageActivity;

import d.b.b0.b_2;

/**
 * Shows and enables the menu item when a value is received.
 */
public final class MenuItemVisibilityConsumer implements b_2 {

    public final MenuItem menuItem;

    public MenuItemVisibilityConsumer(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    @Override
    public void l(Object value) {
        MenuItem menuItem = this.menuItem;
        // A value that is not a Long throws ClassCastException here.
        Long capabilities = (Long) value;
        int mode = PackageActivity.mode;
        // The item is shown and enabled whatever value arrives.
        menuItem.setVisible(true).setEnabled(true);
    }
}
