/*
 * Drag-to-reorder mode for a channel adapter, persisting the new order through CategoryRepository.
 * attach installs an ItemTouchHelper and a long-press listener on the adapter, and shows a hint
 * snackbar; detach removes all of them and must only follow attach. During a drag, onMove keeps a
 * list mapping each display position to the cursor row originally there, since the cursor itself
 * is not reordered. When the item is dropped, clearView walks that list and writes a new sort
 * order for each row whose stored order differs from its new index. The sort listener hears each
 * move step and the completion of the write.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import free.shams.tv.R;

import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.provider.CategoryRepository;

public class ManualSortController {

    private static final String TAG = ManualSortController.class.getSimpleName();
    final AdapterSource adapter;
    private final Context context;
    SortListener sortListener;
    private RecyclerView recyclerView;
    private ItemTouchHelper touchHelper;
    private Snackbar hintSnackbar;
    /**
     * Index is the current display position, value is the original cursor row; it starts as the
     * identity and is reordered by onMove.
     */
    private List positions;
    /**
     * A long press starts a drag only when there are at least two items, and reports whether it
     * did.
     */
    private AdapterSource.HolderListener dragListener = new AdapterSource.HolderListener() {
        @Override
        public boolean onHolderLongClick(Object viewHolder) {
            ChannelViewHolder holder = (ChannelViewHolder) viewHolder;

            boolean result = adapter.getItemCount() > 1;
            if (result)
                touchHelper.startDrag(holder);

            return result;
        }

        @Override
        public boolean onHolderClick(Object holder, View clickedView) {
            return false;
        }
    };

    public ManualSortController(Context context, AdapterSource adapter) {
        this.adapter = adapter;
        this.context = context;

        initPositions();
    }

    /**
     * Maps a display position back to the cursor row to read for it.
     */
    Integer getOriginalPosition(int position) {
        return (Integer) this.positions.get(position);
    }

    /**
     * Разрешить менять местами ячейки с каналами в <code>recyclerView</code>.
     */
    void attach(@NonNull RecyclerView recyclerView) {

        this.recyclerView = recyclerView;
        touchHelper = new ItemTouchHelper(new SortCallback());
        touchHelper.attachToRecyclerView(recyclerView);
        adapter.addHolderListener(dragListener);

        // The hint is created once, stays until detach and needs two or more items.
        if (adapter.getItemCount() > 1 && hintSnackbar == null) {
            hintSnackbar =
                    Snackbar.make(this.recyclerView, R.string.manual_sort_message,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.button_done, new DoneClickListener(this));
            hintSnackbar.show();
        }
    }

    /**
     * Resets the mapping to the identity for the adapter's current item count, for example 3 items
     * give [0, 1, 2].
     */
    void initPositions() {
        int count = adapter.getItemCount();
        positions = new ArrayList<>(count);
        for (int i = 0; i < count; i++)
            positions.add(i);
    }

    /**
     * Запретить менять местами ячейки в <code>recyclerView</code>.
     */
    void detach() {
        // touchHelper is only set by attach, so calling this first would fail here.
        touchHelper.attachToRecyclerView(null);
        touchHelper = null;
        adapter.removeHolderListener(dragListener);
        recyclerView = null;

        if (hintSnackbar != null) {
            hintSnackbar.dismiss();
            hintSnackbar = null;
        }
    }

    public void setSortListener(SortListener listener) {
        this.sortListener = listener;
    }

    public interface SortListener {
        void onItemDragStart(RecyclerView.ViewHolder viewHolder);

        void onItemDragEnd(RecyclerView.ViewHolder viewHolder);

    }

    class SortCallback extends ItemTouchHelper.Callback {

        private boolean moved;

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            viewHolder.itemView.setSelected(false);

            // Nothing is written unless onMove ran since the last drop.
            if (moved) {
                List newPositions = new ArrayList(positions);

                CategoryRepository repository = new CategoryRepository(context);
                CategoryRepository.SortOrderBatch updater = repository.new SortOrderBatch();
                Cursor cursor = adapter.getCursor();
                for (int i = 0; i < newPositions.size(); i++) {
                    // If any cursor row is unreachable, the whole batch is abandoned unexecuted
                    // and moved is reset.
                    if (!cursor.moveToPosition((Integer) newPositions.get(i))) {
                        Log.e(TAG, "Can't move to position " + i + " for some reason");
                        moved = false;
                        return;
                    }

                    long sortOrder = adapter.getSortOrder(cursor);
                    // Example: sort orders 0, 1, 2 and positions [1, 2, 0] after a drag: rows 1, 2
                    // and 0 get 0, 1 and 2, and only rows whose order changes are queued.
                    if (sortOrder == i)
                        continue;

                    updater.setSortOrder(adapter.getChannelKey(cursor),
                            adapter.getSortKey(cursor), i);
                }
                if (sortListener != null)
                    updater.setOnCompleteListener(() -> sortListener.onItemDragEnd(viewHolder));

                updater.execute();

                moved = false;
            }
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Drag directions come from the adapter; the swipe flags are 0.
            return makeMovementFlags(adapter.getDragDirections(), 0);
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // A single item can't be reordered, so long-press dragging is off then.
            return adapter.getItemCount() > 1;
        }

        @Override
        public synchronized boolean onMove(RecyclerView recyclerView,
                                           RecyclerView.ViewHolder viewHolder,
                                           RecyclerView.ViewHolder target) {
            // Called for each step of a drag, so onItemDragStart may fire several times per drag.
            moved = true;

            if (sortListener != null)
                sortListener.onItemDragStart(viewHolder);

            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // Example: positions [0, 1, 2, 3], from 3 to 1: value 3 is removed and inserted at 1,
            // giving [0, 3, 1, 2].
            positions.add(toPosition, positions.remove(fromPosition));

            adapter.notifyItemMoved(fromPosition, toPosition);

            // после того как поменяли местами ячейки необходимо перерисовать их со сброшенным пунктом selected
            for (int i = 0; i < adapter.getItemCount(); i++) {
                long id = adapter.getItemId(i);
                RecyclerView.ViewHolder item = ManualSortController.this.recyclerView.findViewHolderForItemId(id);
                if (item != null && item != viewHolder) {
                    item.itemView.setSelected(false);
                }
            }

            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // The dragged item is highlighted when a drag starts, and clearView removes the
            // highlight on drop.
            if (viewHolder != null && actionState != ItemTouchHelper.ACTION_STATE_IDLE)
                viewHolder.itemView.setSelected(true);

            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int i) {

        }
    }
}
