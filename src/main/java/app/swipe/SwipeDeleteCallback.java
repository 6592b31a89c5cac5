/*
 * Adds swipe-left action buttons to RecyclerView rows and deletes notifications when those buttons
 * are tapped. While a row is swiped, onChildDraw draws its buttons and records each button's
 * screen rectangle and row position. A tap inside the open row reaches gestureListener, which
 * hit-tests those rectangles, removes the entry from the stored JSON list and from the activity's
 * list, and refreshes the adapter. A touch outside the open row, or a swipe on another row, puts
 * the previously open position on deleteQueue. processDeleteQueue then rebinds each queued row,
 * which redraws it closed. selectedPosition, buttons, buttonsByPosition and deleteQueue are shared
 * between the touch listener, the swipe callbacks and drawing.
 */
package app.swipe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard2.AppComponents;
import app.device.agent.DeviceAgent;
import app.device.agent.FileListTypeToken;

import com.google.gson.Gson;

import com.zenvodor.egambit.enterprise.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public abstract class SwipeDeleteCallback extends ItemTouchHelper.SimpleCallback
{
    public RecyclerView recyclerView;
    /**
     * Adapter position of the row whose buttons are open; -1 means no row is open.
     */
    public int selectedPosition = -1;
    public float swipeThreshold = 0.5F;
    /**
     * Buttons of the open row; the tap handler hit-tests only these.
     */
    public List<SwipeButton> buttons;
    public GestureDetector gestureDetector;
    /**
     * Button lists cached per row position by onChildDraw, so a row's buttons are built once per
     * swipe rather than on every frame.
     */
    public Map<Integer, List<SwipeButton>> buttonsByPosition;
    /**
     * Positions of rows to rebind so they redraw closed; the override below makes adding an
     * already queued position a no-op.
     */
    public Queue<Integer> deleteQueue;
    public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
    {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            for (SwipeButton button : buttons)
            {
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                // bounds stays null until the button has been drawn, so an undrawn button cannot
                // be hit.
                if (button.bounds != null && button.bounds.contains(x, y))
                {
                    int position = button.position;
                    DeleteButtonListener listener = (DeleteButtonListener) button.listener;
                    DeviceAgent agent = DeviceAgent.getInstance();

                    // Remove the notification from the stored list as well
                    String json = AppComponents.preferences.getString("XDR_NOTIFICATIONS", "null");
                    Gson gson = new Gson();
                    Type listType = new FileListTypeToken(agent).getType();
                    // The stored value "null" means no list has been saved, and only the in-memory
                    // list is changed.
                    if (json.compareTo("null") != 0)
                    {
                        try {
                            // The stored list is indexed by the same position as the adapter, so
                            // both removals drop the same entry; a failed parse or an out-of-range
                            // index is printed and the stored list is left as it was.
                            ArrayList list = (ArrayList) gson.fromJson(json, listType);
                            list.remove(position);
                            AppComponents.preferences.edit().putString("XDR_NOTIFICATIONS", gson.toJson(list)).apply();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }

                    listener.callback.activity.notifications.remove(position);
                    listener.callback.activity.adapter.notifyDataSetChanged();
                    break;
                }
            }
            // The tap is reported as consumed whether or not a button was hit.
            return true;
        }
    };
    public View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Touches are ignored while no row is open.
            if (selectedPosition < 0)
                return false;

            // Raw coordinates and getGlobalVisibleRect are both screen-relative, so they can be
            // compared directly.
            Point point = new Point((int) event.getRawX(),(int) event.getRawY());
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(selectedPosition);
            if (viewHolder == null)
                return false;

            View itemView = viewHolder.itemView;
            Rect rect = new Rect();
            itemView.getGlobalVisibleRect(rect);

            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE)
            {
                // Only the vertical band of the open row is checked: a touch inside it goes to the
                // tap detector, and a touch anywhere else closes the row.
                if (rect.top < point.y && rect.bottom > point.y)
                    gestureDetector.onTouchEvent(event);
                else {
                    deleteQueue.add(selectedPosition);
                    selectedPosition = -1;
                    processDeleteQueue();
                }
            }
            // Returning false lets the RecyclerView keep handling every touch, including
            // scrolling.
            return false;
        }
    };

    public SwipeDeleteCallback(Context context, RecyclerView recyclerView)
    {
        // No drag directions and only left swipes, so rows can be swiped but never reordered.
        super(0, ItemTouchHelper.LEFT);

        this.recyclerView = recyclerView;
        buttons = new ArrayList<>();
        gestureDetector = new GestureDetector(context, gestureListener);
        this.recyclerView.setOnTouchListener(touchListener);
        buttonsByPosition = new HashMap<>();
        deleteQueue = new LinkedList<Integer>()
        {
            @Override
            public boolean add(Integer o)
            {
                if (contains(o))
                    return false;
                return super.add(o);
            }
        };

        // Attaching here means constructing the callback is enough to enable swiping on the list.
        ItemTouchHelper helper = new ItemTouchHelper(this);
        helper.attachToRecyclerView(this.recyclerView);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target)
    {
        return false;
    }

    /**
     * The swiped row becomes the selected one and keeps its buttons; the row selected before is
     * queued for redraw, which closes it.
     */
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction)
    {
        int position = viewHolder.getAdapterPosition();
        if (selectedPosition != position)
            deleteQueue.add(selectedPosition);
        selectedPosition = position;
        if (buttonsByPosition.containsKey(selectedPosition))
            buttons = buttonsByPosition.get(selectedPosition);
        else
            buttons.clear();
        // The cache is cleared so that the next swipe rebuilds fresh buttons for whichever row it
        // touches.
        buttonsByPosition.clear();
        processDeleteQueue();
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
    {
        int position = viewHolder.getAdapterPosition();
        float translationX = dX;
        View itemView = viewHolder.itemView;
        // A negative adapter position means the holder is no longer bound; the open selection is
        // dropped and nothing is drawn.
        if (position < 0)
        {
            selectedPosition = position;
            return;
        }

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && translationX < 0)
        {
            List<SwipeButton> buttons = new ArrayList<>();

            if(!buttonsByPosition.containsKey(position)) {
                NotificationSwipeCallback callback = (NotificationSwipeCallback) this;
                // The color resource is read as its "#AARRGGBB" string form
                SwipeButton deleteButton = new SwipeButton(callback.activity.getString(R.string.notifications_one_delete), callback.bitmap,
                        Color.parseColor(callback.activity.getString(R.color.colorRed)), new DeleteButtonListener(callback));
                buttons.add(deleteButton);
                buttonsByPosition.put(position, buttons);
            } else {
                buttons = buttonsByPosition.get(position);
            }

            // Scales the swipe so that a full-width swipe reveals 200 pixels per button: with one
            // button, dX = -1080 on a 1080-wide row gives -1080 * 1 * 200 / 1080 = -200.
            translationX = dX * buttons.size() * 200 / itemView.getWidth();

            float right = itemView.getRight();
            // Each button gets an equal share of the revealed strip; with one button and a
            // translation of -200 the button is 200 wide.
            float width = (-1 * translationX) / (float) buttons.size();

            // Buttons are laid out from the row's right edge toward the left, each one starting
            // where the previous one ended.
            for (SwipeButton button : buttons)
            {
                float left = right - width;
                RectF bounds = new RectF(left, itemView.getTop(), right, itemView.getBottom());

                Paint p = new Paint();
                p.setColor(button.color);
                c.drawRect(bounds, p);
                p.setColor(Color.WHITE);
                p.setTextSize(24);

                float textWidth = p.measureText(button.text);
                Rect textBounds = new Rect();
                p.getTextBounds(button.text, 0, button.text.length(), textBounds);
                // Icon height plus text height plus a 10-pixel gap; this stack is centered
                // vertically in the button.
                float totalHght = 10 + button.icon.getHeight() + (float) textBounds.height();

                // The icon's top sits half the stack above the center, and the text baseline sits
                // half the stack below it.
                c.drawBitmap(button.icon, bounds.centerX() - (float) (button.icon.getWidth() / 2), bounds.centerY() - totalHght / 2, null);
                c.drawText(button.text, bounds.centerX() - (textWidth / 2), bounds.centerY() + totalHght / 2, p);
                // The drawn rectangle and row are kept on the button for the tap handler's hit
                // test.
                button.bounds = bounds;
                button.position = position;

                right = left;
            }
        }

        View viewIsDragged = viewHolder.itemView; //Element is dragged
        // A null tag means the elevation has not yet been raised for this interaction, so the
        // original value is saved only once.
        if (isCurrentlyActive && viewIsDragged.getTag(R.id.item_touch_helper_previous_elevation) == null) {
            Float originalElevation = ViewCompat.getElevation(viewIsDragged);

            int childCount = recyclerView.getChildCount();
            float maxElevation = 0;
            for (int i = 0; i < childCount; i++) {
                View child = recyclerView.getChildAt(i);
                if (child != viewIsDragged) {
                    float elevation = ViewCompat.getElevation(child);
                    if (elevation > maxElevation) {
                        maxElevation = elevation;
                    }
                }
            }

            //Temporarily elevated over all of the other elements
            ViewCompat.setElevation(viewIsDragged, maxElevation + 1);
            viewIsDragged.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
        }

        // Rows that are not being swiped left keep the raw dX; a left swipe uses the scaled
        // translation so the row stops where its buttons end.
        viewHolder.itemView.setTranslationX(translationX);
        viewHolder.itemView.setTranslationY(dY);
    }

    /**
     * Empties the queue, rebinding each queued position with notifyItemRangeChanged so the row
     * redraws without its buttons. Negative entries are skipped. Any exception for one entry is
     * printed, and the loop moves on to the next entry.
     */
    public final synchronized void processDeleteQueue()
    {
        while(!deleteQueue.isEmpty())
        {
            try {
                int buttonPosition = deleteQueue.poll();
                if (buttonPosition > -1)
                    recyclerView.getAdapter().notifyItemRangeChanged(buttonPosition, 1, null);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * One action button; bounds and position are filled in each time onChildDraw draws it.
     */
    public static class SwipeButton
    {
        public String text;
        public int reserved;
        public Bitmap icon;
        public RectF bounds;
        public int color;
        public int position;
        public SwipeActionListener listener;

        public SwipeButton(String text, Bitmap icon, int color, SwipeActionListener listener)
        {
            this.text = text;
            this.reserved = reserved;
            this.icon = icon;
            this.color = color;
            this.listener = listener;
        }
    }

    public interface SwipeActionListener
    {
    }
}
