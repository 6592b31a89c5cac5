/*
 * Copies the hash of one upload-history row to the clipboard and confirms with a short toast. It
 * reads the adapter's list and context when clicked, at the position fixed when the row was bound.
 */
package app.signin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.zenvodor.egambit.enterprise.R;

public class HashCopyListener implements View.OnClickListener {
    public final UploadHistoryAdapter adapter;
    public final int position;

    public HashCopyListener(UploadHistoryAdapter uploadHistoryAdapter, int position) {
        adapter = uploadHistoryAdapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {

        // The item is looked up at click time, so if the list entry at this index changed since
        // binding, the current hash is the one copied.
        String copiedText = adapter.items.get(position).hash;

        ClipboardManager clipboard = (ClipboardManager)
                adapter.context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Copied Hash", copiedText);
        clipboard.setPrimaryClip(clipData);

        Toast.makeText(adapter.context, adapter.context.getString(R.string.settings_upload_history_copy), Toast.LENGTH_SHORT)
                .show();
    }
}
