package app.swipe;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvodor.egambit.enterprise.R;

import d.a.a.j;
import d.a.a.l;
import d.a.a.o;
import d.a.a.p.p;
import d.a.a.p.r;

import h.a.a.m;
import h.a.a.n;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import app.upload.model.UploadRecord;

/**
 * Shows upload records with name, hash and time, and opens a detail dialog on tap. The list passed
 * in is held by reference.
 */
public class NotificationsAdapter extends RecyclerView.e_2 {
    public LayoutInflater inflater;
    public List<UploadRecord> items;
    public Context context;

    public NotificationsAdapter(Context ctx, List<UploadRecord> data){
        this.inflater = LayoutInflater.from(ctx);
        this.items = data;
        this.context = ctx;
    }

    /**
     * attachToRoot is false because the RecyclerView attaches the row itself.
     */
    @Override
    public RecyclerView.b0 f(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.notification_one, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void d(RecyclerView.b0 holder, int position) {
        NotificationViewHolder holder1 = (NotificationViewHolder) holder;
        UploadRecord record = items.get(position);
        holder1.titleView.setText(record.name);
        holder1.descriptionView.setText(record.hash);
        // Rows and the dialog use the same minute-precision pattern.
        holder1.timeView.setText(formatTime(record.timestamp, "yyyy-MM-dd HH:mm"));

    }

    @Override
    public int a() {
        return items.size();
    }

    /**
     * A new SimpleDateFormat per call, so no formatter instance is shared. stamp is epoch
     * milliseconds in the default zone; 0 gives "1970-01-01 00:00" when the zone is UTC.
     */
    public static String formatTime(long stamp, String format){
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(stamp);
        return dateFormat.format(calendar.getTime());
    }

    public class NotificationViewHolder extends RecyclerView.b0 implements View.OnClickListener{
        public TextView titleView;
        public TextView descriptionView;
        public TextView timeView;

        /**
         * Views are looked up once per holder, and the whole row is the click target.
         */
        public NotificationViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.txt_title);
            descriptionView = itemView.findViewById(R.id.txt_description);
            timeView = itemView.findViewById(R.id.txt_time);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The record is fetched from items at click time through e(), not captured at bind
            // time.
            final UploadRecord item = NotificationsAdapter.this.items.get(e());
            Dialog dialog = new Dialog(NotificationsAdapter.this.context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.notification_detail);

            TextView title = dialog.findViewById(R.id.txt_title);
            title.setText(item.name);
            TextView time = dialog.findViewById(R.id.txt_time);
            time.setText(formatTime(item.timestamp, "yyyy-MM-dd HH:mm"));

            Context ctx = NotificationsAdapter.this.context;
            TextView txtDescription = dialog.findViewById(R.id.txt_description);

            // Only records with attempts equal to 2 get markup rendering; every other value shows
            // label as plain text.
            if (item.attempts == 2) {
                // Rendered through the markup plugin pipeline
                ArrayList<d.a.a.f_2> plugins = new ArrayList<>(3);
                TextView.BufferType bufferType = TextView.BufferType.SPANNABLE;
                plugins.add(new p());
                plugins.add(new p());
                if (plugins.isEmpty()) {
                    throw new IllegalStateException("No plugins were added to this builder. Use #usePlugin method to add them");
                }
                l registry = new l(plugins);
                // Orders the plugins. c holds the plugins being resolved, so meeting one again is
                // a cycle. Each plugin is added to b after its a() call.
                for (d.a.a.f_2 plugin : plugins) {
                    if (!registry.b.contains(plugin)) {
                        if (registry.c.contains(plugin)) {
                            throw new IllegalStateException(new StringBuilder().append("Cyclic dependency chain found: ")
                                    .append(registry.c).toString());
                        }
                        registry.c.add(plugin);
                        plugin.a(registry);
                        registry.c.remove(plugin);
                        if (!registry.b.contains(plugin)) {
                            // Plugins of type p are placed at the front of b; all others go to the
                            // end.
                            if (p.class.isAssignableFrom(plugin.getClass())) {
                                registry.b.add(0, plugin);
                                continue;
                            }
                            registry.b.add(plugin);
                        }
                    }
                }
                List<d.a.a.f_2> orderedPlugins = registry.b;
                h.a.c.d_2 parserBuilder = new h.a.c.d_2();
                float density = ctx.getResources().getDisplayMetrics().density;
                r.a_2 themeBuilder = new r.a_2();
                // Sizes in pixels are dp times density, rounded by adding 0.5 before truncation.
                // At density 1.5, 8, 24, 4 and 1 give 12, 36, 6 and 2.
                themeBuilder.d = (int) (8 * density + 0.5F);
                themeBuilder.a = (int) (24 * density + 0.5F);
                int spacing = themeBuilder.b = (int) (4 * density + 0.5F);
                themeBuilder.e = themeBuilder.c = (int) (1 * density + 0.5F);
                // f takes the same value as b, and e the same as c.
                themeBuilder.f = spacing;
                d.a.a.e_2.b_2 configBuilder = new d.a.a.e_2.b_2();
                j.a_2 spansBuilder = new j.a_2();
                d.a.a.h_2.a_2 propsBuilder = new d.a.a.h_2.a_2();
                // Each plugin sets up every builder in b's order, so p plugins go first.
                for (d.a.a.f_2 plugin : orderedPlugins) {
                    plugin.h(parserBuilder);
                    plugin.j(themeBuilder);
                    plugin.i(configBuilder);
                    plugin.e(spansBuilder);
                    plugin.f(propsBuilder);
                }
                r theme = new r(themeBuilder);
                d.a.a.h_2 props = new d.a.a.h_2(Collections.unmodifiableMap(propsBuilder.a));
                configBuilder.a = theme;
                configBuilder.g = props;
                // Defaults fill only the slots that no plugin has set.
                if (configBuilder.b == null) {
                    configBuilder.b = new d.a.a.q.a_2();
                }
                if (configBuilder.c == null) {
                    configBuilder.c = new d.a.a.r.a_2();
                }
                if (configBuilder.d == null) {
                    configBuilder.d = new d.a.a.d_2();
                }
                if (configBuilder.e == null) {
                    configBuilder.e = new d.a.a.q.d.a_2.b_2(null);
                }
                if (configBuilder.f == null) {
                    configBuilder.f = new d.a.a.q.c_2();
                }
                d.a.a.e_2 configuration = new d.a.a.e_2(configBuilder, null);
                List<h.a.c.f.d_2> blockParserFactories = parserBuilder.a;
                Set enabledBlockTypes = parserBuilder.d;
                Set blockTypes = h.a.a.h_2.p;
                ArrayList factories = new ArrayList<>();
                factories.addAll(blockParserFactories);
                // Factories for enabled block types are added after the builder's own factories.
                for (Class blockType : (Set<Class>) enabledBlockTypes) {
                    factories.add(h.a.a.h_2.q.get(blockType));
                }
                h.a.c.c_2 parser = new h.a.c.c_2(parserBuilder);
                List<h.a.c.e_2> postProcessors = parserBuilder.c;
                List<h.a.c.g.a_2> delimiterProcessors = parserBuilder.b;
                m inlineContext = new m(delimiterProcessors, Collections.emptyMap());
                new n(inlineContext);
                List activePlugins = Collections.unmodifiableList(orderedPlugins);
                String source = item.label;
                // Each plugin rewrites the text in turn, feeding its output to the next. The final
                // text must not be null.
                Iterator iterator = activePlugins.iterator();
                String markup = source;
                while (iterator.hasNext()) {
                    markup = ((d.a.a.f_2) iterator.next()).g(markup);
                }
                Objects.requireNonNull(markup, "input must not be null");
                h.a.a.h_2 documentParser = new h.a.a.h_2(factories, parser, delimiterProcessors);
                int lineStart = 0;
                // Feed the text line by line, treating \n, \r and \r\n as line breaks
                while (true) {
                    int length = markup.length();
                    int lineEnd = lineStart;
                    while (true) {
                        if (lineEnd >= length) {
                            lineEnd = -1;
                            break;
                        }
                        char current = markup.charAt(lineEnd);
                        if (current == '\n' || current == '\r') {
                            break;
                        }
                        lineEnd++;
                    }
                    if (lineEnd == -1) {
                        // The tail after the last break is fed only if it is not empty. "a\n"
                        // feeds just "a", and empty markup feeds no line.
                        if (markup.length() > 0 && (lineStart == 0 || lineStart < markup.length())) {
                            documentParser.i(markup.substring(lineStart));
                        }
                        // Order after the last line: finish, inline-parse each block,
                        // post-process, notify plugins, render, then notify plugins again.
                        documentParser.f(documentParser.n);
                        m finalContext = new m(documentParser.k, documentParser.m);
                        Objects.requireNonNull((h.a.c.c_2) documentParser.j);
                        n inlineParser = new n(finalContext);
                        for (h.a.c.f.c_2 blockParser : documentParser.o) {
                            blockParser.a(inlineParser);
                        }
                        h.a.b.r document = documentParser.l.a;
                        for (h.a.c.e_2 postProcessor : postProcessors) {
                            document = postProcessor.a(document);
                        }
                        for (d.a.a.f_2 plugin : (List<d.a.a.f_2>) activePlugins) {
                            plugin.c(document);
                        }
                        d.a.a.m visitorBuilder = new d.a.a.m();
                        d.a.a.b_2 blockHandler = new d.a.a.b_2();
                        j visitor = new j(configuration, visitorBuilder, new o(), Collections.unmodifiableMap(spansBuilder.a), blockHandler);
                        document.a(visitor);
                        for (d.a.a.f_2 plugin : (List<d.a.a.f_2>) activePlugins) {
                            plugin.k(document, visitor);
                        }
                        o spannable = visitor.c;
                        Objects.requireNonNull(spannable);
                        SpannableStringBuilder builder = new o.b_2(spannable.b);
                        for (o.a_2 span : spannable.c) {
                            builder.setSpan(span.a, span.b, span.c, span.d);
                        }
                        // If rendering yields no text but label is not empty, the raw label is
                        // shown instead.
                        if (TextUtils.isEmpty(builder) && !TextUtils.isEmpty(source)) {
                            builder = new SpannableStringBuilder(source);
                        }
                        // Plugins see the text before setText and the view after it.
                        for (d.a.a.f_2 plugin : (List<d.a.a.f_2>) activePlugins) {
                            plugin.d(txtDescription, builder);
                        }
                        txtDescription.setText(builder, bufferType);
                        for (d.a.a.f_2 plugin : (List<d.a.a.f_2>) activePlugins) {
                            plugin.b(txtDescription);
                        }
                        break;
                    }
                    documentParser.i(markup.substring(lineStart, lineEnd));
                    lineStart = lineEnd + 1;
                    // \r\n counts as one break. For "a\r\nb", "a" ends at index 1, lineStart jumps
                    // to 3, and "b" is fed last.
                    if (lineStart < markup.length() && markup.charAt(lineEnd) == '\r' && markup.charAt(lineStart) == '\n') {
                        lineStart = lineEnd + 2;
                    }
                }

            } else {
                txtDescription.setText(item.label);
            }

            // Only the literal string "null" hides the button. status itself must not be null, or
            // compareTo throws.
            boolean hasUrl = item.status.compareTo("null") != 0;
            if (hasUrl) {
                Button btn = dialog.findViewById(R.id.btn_details);
                btn.setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.btn_details).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any failure to start the view intent, such as no app handling the link,
                        // shows a long toast instead.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(item.status));
                            NotificationsAdapter.this.context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Context ctx = NotificationsAdapter.this.context;
                            Toast.makeText(ctx, ctx.getString(R.string.notifications_link_error), Toast.LENGTH_LONG).show();

                        }
                    }
                });
            } else {
                Button btn = dialog.findViewById(R.id.btn_details);
                btn.setVisibility(View.GONE);
            }
            dialog.show();
        }
    }
}
