package app.whitelist;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.s.e_2;
import b.u.j;
import b.u.l;

import app.dashboard2.AppComponents;
import app.dashboard2.SyncSettings;
import app.dashboard2.WhitelistAdapter;
import app.model.AndroidPackage;
import app.packages.dao.PackageDaoImpl;
import app.packages.dao.PackageListLoader;

import com.google.android.material.textfield.TextInputEditText;
import com.zenvodor.egambit.enterprise.R;

import d.b.c0.e.a.f_2;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Edits a set of package name patterns; subclasses supply the initial set through getWhitelist.
 */
public abstract class WhitelistFragment extends e_2 {

    public final Set<String> whitelist = new HashSet<>();

    public Button insertButton;
    public TextInputEditText inputEditText;
    public RecyclerView recyclerView;

    public abstract Set<String> getWhitelist();

    /**
     * Saves the set, then rechecks every stored package against it and writes back only those
     * whose status changed; failures are only logged.
     */
    @Override
    public void J0(boolean fromNext) {
        SyncSettings.preferences.edit().putStringSet("whitelist_string_set", whitelist).apply();

        PackageDaoImpl dao = (PackageDaoImpl) AppComponents.getInstance().getPackageDao();
        j query = j.c("SELECT * FROM packages", 0);
        l.b(new PackageListLoader(dao, query))
                .p(d.b.e0.a_2.a)
                .g(new WhitelistFilter(this))
                .h(new d.b.b0.c_2() {
                    @Override
                    public Object a(Object o) {
                        List<AndroidPackage> locals = (List<AndroidPackage>) o;
                        return new f_2(new WhitelistWriteTask(WhitelistFragment.this, locals));
                    }
                })
                .l(d.b.e0.a_2.a)
                .g(d.b.e0.a_2.c_4)
                .a(new d.b.c_2() {

                    @Override
                    public void c(d.b.z.c_2 z) {

                    }

                    @Override
                    public void a() {

                    }

                    @Override
                    public void b(Throwable e) {
                        Log.e("Whitelist", e.toString());
                    }
                });
    }

    @Override
    public void H0(View v) {
        super.H0(v);
        // The adapter shares this same set instance, so additions show once notifyDataSetChanged
        // runs.
        whitelist.addAll(getWhitelist());
        insertButton = v.findViewById(R.id.insertButton);
        inputEditText = v.findViewById(R.id.inputEditText);
        recyclerView = v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(o()));
        recyclerView.setAdapter(new WhitelistAdapter(whitelist));

        insertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepted: lowercase letters and digits with single dots between, optionally
                // ending in ".*", e.g. "com.example" or "com.example.*". Upper case, "_" and ".."
                // fail the regex.
                String inputText = inputEditText.getText().toString(),
                        error = null;

                // Trimming makes whitespace-only input count as empty.
                if (inputText.trim().length() == 0) {
                    error = C(R.string.settings_advanced_whitelist_name_error_empty);
                } else if (inputText.startsWith(".") || inputText.endsWith(".")) {
                    error = C(R.string.settings_advanced_whitelist_name_error_dot);
                } else if (inputText.endsWith("*") && !inputText.endsWith(".*")) {
                    error = C(R.string.settings_advanced_whitelist_name_error_wildcard);
                } else if (inputText.matches("([0-9a-z](\\.?))+(\\.\\*)?")) {
                    // A duplicate collapses in the set, but the field is still cleared.
                    whitelist.add(inputText);
                    recyclerView.getAdapter().notifyDataSetChanged();
                    inputEditText.setText("");
                } else {
                    error = C(R.string.settings_advanced_whitelist_name_error_regex);
                }

                if (error != null) {
                    inputEditText.setError(error);
                }
            }
        });
    }
}
