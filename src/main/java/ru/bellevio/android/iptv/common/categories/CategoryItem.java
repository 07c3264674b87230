package ru.bellevio.android.iptv.common.categories;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * One row of the category list: the group, whether it is locked by parental control and how many
 * channels it holds (-1 when unknown).
 */
public class CategoryItem {
    private final ChannelGroup group;
    private final boolean locked;
    private final int channelCount;

    public CategoryItem(ChannelGroup group, boolean locked, int channelCount) {
        this.group = group;
        this.locked = locked;
        this.channelCount = channelCount;
    }

    public ChannelGroup getGroup() {
        return group;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getChannelCount() {
        return channelCount;
    }

    /**
     * All three fields count, so the same group with a new channel count or lock state is a
     * different item.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (!(o instanceof CategoryItem)) return false;
        CategoryItem other = (CategoryItem) o;
        return locked == other.locked && channelCount == other.channelCount
                && Objects.equals(group, other.group);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal items hash alike.
        return Objects.hash(group, locked, channelCount);
    }
}
