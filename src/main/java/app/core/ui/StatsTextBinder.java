/*
 * Totals a list of Counters into six numeric text views. Each counter is routed by its key and
 * version to one of six slots, and any slot that gets no counter shows 0. The views are fixed at
 * construction, so one binder always writes to the same six views.
 */
package app.core.ui;

import android.annotation.SuppressLint;
import android.widget.TextView;

import app.model.AndroidPackage.Counters;

import io.reactivex.functions.Consumer;

import java.util.List;

public class StatsTextBinder implements Consumer {
    public final TextView firstCountView;
    public final TextView secondCountView;
    public final TextView thirdCountView;
    public final TextView fourthCountView;
    public final TextView fifthCountView;
    public final TextView sixthCountView;

    @Override
    @SuppressLint("DefaultLocale")
    public void accept(Object counters) {
        // Every slot starts at 0, so a slot with no matching counter in the list is displayed as
        // 0.
        int first = 0;
        int second = 0;
        int third = 0;
        int fourth = 0;
        int fifth = 0;
        int sixth = 0;

        // Each counter lands in one slot, chosen by its key and version
        int key;
        int version;
        // Key 1 sends versions 1, 2 and 3 to the first, second and third slots. Key 2 sends
        // version 5 to the fourth slot and version 6 to the fifth. Key 3 sends any version to the
        // sixth slot. All other keys and versions are ignored. Slots are assigned rather than
        // summed, so when two counters match the same slot, the later one in the list wins. For
        // example, [key 1 v2 count 4, key 1 v2 count 7] shows 7 in the second view.
        for (Counters counter : (List<Counters>) counters) {
            key = counter.key;
            if (key != 1) {
                switch (key) {
                    case 2:
                        version = counter.version;
                        if (version != 5) {
                            switch (version) {
                                case 6:
                                    fifth = counter.count;
                                    break;
                            }
                            break;
                        } else {
                            fourth = counter.count;
                            break;
                        }
                    case 3:
                        sixth = counter.count;
                        break;
                }
                continue;
            } else {
                version = counter.version;
                if (version != 1) {
                    switch (version) {
                        case 2:
                            second = counter.count;
                            break;
                        case 3:
                            third = counter.count;
                            break;
                    }
                    continue;
                } else {
                    first = counter.count;
                    continue;
                }
            }
        }

        // The suppressed DefaultLocale lint applies here, because each "%d" is formatted with the
        // device's default locale.
        this.firstCountView.setText(String.format("%d", first));
        this.secondCountView.setText(String.format("%d", second));
        this.thirdCountView.setText(String.format("%d", third));
        this.fourthCountView.setText(String.format("%d", fourth));
        this.fifthCountView.setText(String.format("%d", fifth));
        this.sixthCountView.setText(String.format("%d", sixth));
    }

    public StatsTextBinder(BaseScanActivity activity, TextView firstCountView, TextView secondCountView, TextView thirdCountView, TextView fourthCountView, TextView fifthCountView, TextView sixthCountView) {
        this.firstCountView = firstCountView;
        this.secondCountView = secondCountView;
        this.thirdCountView = thirdCountView;
        this.fourthCountView = fourthCountView;
        this.fifthCountView = fifthCountView;
        this.sixthCountView = sixthCountView;
    }
}
