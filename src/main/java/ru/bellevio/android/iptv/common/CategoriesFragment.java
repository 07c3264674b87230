/*
 * Shows the host activity's categories through a CategoriesSelectorFragment nested in a bare
 * frame, and acts as that selector's view model. The items come from the activity, which must
 * implement ChannelsHost. Choosing an item starts the build's category activity with the playlist
 * id and the group as JSON, which BaseCategoryActivity reads back. The last item activated or
 * selected is kept in activeItem.
 */
package ru.bellevio.android.iptv.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;

import java.util.List;

import ru.bellevio.android.iptv.common.categories.CategoryItem;

/**
 * The Categories page: the host's categories in a list; choosing one opens its channels in the
 * category screen.
 */
public class CategoriesFragment extends Fragment implements CategoriesSelectorFragment.CategoriesViewModel {

    /**
     * Intent extras shared with the category screen: a long playlist id and the group as a JSON
     * string.
     */
    public static final String EXTRA_PLAYLIST_ID = "playlist_id";
    public static final String EXTRA_CATEGORY = "category";

    private CategoryItem activeItem;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        // A fixed id lets the child fragment manager find the restored selector again after a
        // recreation.
        view.setId(free.shams.tv.R.id.categories_container);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds the selector only when none was restored, so a recreation does not stack two of
        // them.
        if (getChildFragmentManager().findFragmentById(view.getId()) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(view.getId(), new CategoriesSelectorFragment())
                    .commit();
        }
    }

    private ChannelsHost channelsHost() {
        // Throws ClassCastException unless the activity implements ChannelsHost.
        return (ChannelsHost) requireActivity();
    }

    @Override
    public void activateItem(@NonNull CategoryItem categoryItem) {
        activeItem = categoryItem;
    }

    @Override
    public void selectItem(@NonNull CategoryItem categoryItem) {
        activeItem = categoryItem;
        // Each build names its own category screen through the application class.
        Class activityClass = ((IptvApplication) requireActivity().getApplication()).getCategoryActivityClass();
        Intent intent = new Intent(getContext(), activityClass);
        intent.putExtra(EXTRA_PLAYLIST_ID, channelsHost().getPlaylistId());
        intent.putExtra(EXTRA_CATEGORY, categoryItem.getGroup().toJson());
        startActivity(intent);
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean isChannelCountVisible() {
        return true;
    }

    @Override
    public LiveData<List<CategoryItem>> getCategoryItems() {
        // Raw LiveData from the host, handed on unchecked as a list of categories.
        return channelsHost().getChannelsData();
    }

    public interface ChannelsHost {
        LiveData getChannelsData();

        long getPlaylistId();
    }
}
