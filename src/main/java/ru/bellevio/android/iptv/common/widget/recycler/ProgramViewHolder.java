/*
 * Channel row holder that adds a current-programme title and a progress bar, filled from an
 * EpgInfo by bindEpg. bindEpg sets both views' visibility and then calls the updateEpg hook, which
 * subclasses override to adjust layout or buttons.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import free.shams.tv.R;

import epg.core.data.model.Program;

import ru.bellevio.android.iptv.common.tvg.EpgInfo;
import ru.bellevio.android.iptv.common.util.TintUtils;

public class ProgramViewHolder extends ChannelViewHolder {
    private final TextView description;
    final ProgressBar progress;

    public ProgramViewHolder(View itemView, Drawable lockDrawable,
                             AdapterSource.OnItemClickListener itemClickListener) {
        super(itemView, lockDrawable, itemClickListener);

        description = itemView.findViewById(R.id.description);
        progress = itemView.findViewById(R.id.progress);
        TintUtils.tintProgressBar(progress);
        // A max of 1000 gives the EPG progress a scale of 0 to 1000.
        progress.setMax(1000);
    }

    protected TextView getDescriptionView() {
        return description;
    }

    /**
     * Called last by bindEpg, so overrides can read the visibility it just set.
     */
    protected void updateEpg(@Nullable EpgInfo epg, Cursor item) {

    }

    final void bindEpg(EpgInfo epg, Cursor item) {
        Program info;
        // A missing EPG and no current programme are handled the same way: both views are hidden.
        if (epg == null || ((info = epg.getCurrentProgramme()) == null)) {
            progress.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
            description.setText(info.getTitle());

            // The time is refreshed first so getProgress reflects the current moment.
            epg.updateTime(System.currentTimeMillis());
            progress.setProgress(epg.getProgress());
            progress.setVisibility(View.VISIBLE);
        }

        updateEpg(epg, item);
    }
}
