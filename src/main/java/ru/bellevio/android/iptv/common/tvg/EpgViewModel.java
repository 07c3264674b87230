package ru.bellevio.android.iptv.common.tvg;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The player's guide panel state, shared by the activity's fragments: the channel whose
 * schedule is shown (null when the panel is closed) and the chosen day's start (-1 for none).
 */
public class EpgViewModel extends ViewModel {

    public static class TvgSelection {
        public long playlistId;
        public long channelId;
        public int index;
        public String programId;
    }

    public final MutableLiveData<TvgSelection> selection = new MutableLiveData<>();

    public long selectedDayTime = -1;

    /**
     * The panel is shown exactly while a selection is set. Setting the value to null closes it.
     */
    public boolean isEpgShown() {
        return selection.getValue() != null;
    }
}
