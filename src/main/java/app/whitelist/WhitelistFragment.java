/*
 * Preference dialog for editing package whitelist patterns: on bind it loads the current patterns
 * into a set shown in a list, and the insert button validates input before adding it. On close the
 * set is saved to preferences and every stored package row goes through WhitelistFilter, whose
 * changed rows are written back in one transaction by WhitelistWriteTask.
 */
package app.whitelist;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;

import app.dashboard2.AppComponents;
import app.device.agent.PolicySettings;
import app.dashboard2.WhitelistAdapter;
import app.model.AndroidPackage;
import app.packages.dao.PackageDao;
import app.packages.dao.PackageListLoader;

import com.google.android.material.textfield.TextInputEditText;
import com.zenvodor.egambit.enterprise.R;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class WhitelistFragment extends PreferenceDialogFragmentCompat {

    /**
     * Shared with WhitelistAdapter and read by WhitelistFilter; being a set, adding an existing
     * pattern changes nothing.
     */
    public final Set<String> whitelist = new HashSet<>();

    public Button insertButton;
    public TextInputEditText inputEditText;
    public RecyclerView recyclerView;

    public abstract Set<String> getWhitelist();

    @Override
    public void onDialogClosed(boolean fromNext) {
        // Saved under whitelist_string_set before the package rows are refiltered.
        PolicySettings.PREFS.edit().putStringSet("whitelist_string_set", whitelist).apply();

        PackageDao dao = (PackageDao) AppComponents.getScanDatabase().getPackageDao();
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM packages", 0);
        // Loads all rows of the packages table on the single scheduler, keeps only those whose
        // status WhitelistFilter changed, and writes them; errors are only logged and completion
        // does nothing.
        RxRoom.createSingle(new PackageListLoader(dao, query))
                .subscribeOn(Schedulers.single())
                .flatMap(new WhitelistFilter(this))
                .flatMapCompletable(new Function() {
                    @Override
                    public Object apply(Object o) {
                        List<AndroidPackage> locals = (List<AndroidPackage>) o;
                        return Completable.fromCallable(new WhitelistWriteTask(WhitelistFragment.this, locals));
                    }
                })
                .subscribeOn(Schedulers.single())
                .observeOn(Schedulers.io())
                .subscribe(new CompletableObserver() {

                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Whitelist", e.toString());
                    }
                });
    }

    @Override
    public void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // Fills the set from the subclass source; the adapter below shows this same set.
        whitelist.addAll(getWhitelist());
        insertButton = v.findViewById(R.id.insertButton);
        inputEditText = v.findViewById(R.id.inputEditText);
        recyclerView = v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new WhitelistAdapter(whitelist));

        insertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String inputText = inputEditText.getText().toString(),
                        error = null;

                // Checks run in order and the first failure is shown on the field: blank input, a
                // leading or trailing dot, a star not preceded by a dot, then the pattern.
                // Example: "com.example.*" passes, while "com.example.", "com*" and "Com.Example"
                // fail.
                if (inputText.trim().length() == 0) {
                    error = getString(R.string.settings_advanced_whitelist_name_error_empty);
                } else if (inputText.startsWith(".") || inputText.endsWith(".")) {
                    error = getString(R.string.settings_advanced_whitelist_name_error_dot);
                } else if (inputText.endsWith("*") && !inputText.endsWith(".*")) {
                    error = getString(R.string.settings_advanced_whitelist_name_error_wildcard);
                } else if (inputText.matches("([0-9a-z](\\.?))+(\\.\\*)?")) {
                    whitelist.add(inputText);
                    // The adapter holds this set, so a full refresh shows the new pattern; the
                    // field is cleared only on success.
                    recyclerView.getAdapter().notifyDataSetChanged();
                    inputEditText.setText("");
                } else {
                    error = getString(R.string.settings_advanced_whitelist_name_error_regex);
                }

                if (error != null) {
                    inputEditText.setError(error);
                }
            }
        });
    }
}
