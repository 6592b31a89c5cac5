package app.swipe;

/**
 * Only stores loader and adds no methods of its own.
 */
public class ImageLoadListenerImpl implements SwipeDeleteCallback.SwipeActionListener {

    public final ImagePreviewView loader;

    public ImageLoadListenerImpl(ImagePreviewView loader) {
        this.loader = loader;

    }
}
