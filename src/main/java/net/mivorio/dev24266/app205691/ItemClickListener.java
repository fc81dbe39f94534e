package net.mivorio.dev24266.app205691;

/**
 * Told which grid item was tapped.
 */
public interface ItemClickListener {

    /** @param position the adapter position, or -1 (RecyclerView.NO_POSITION) */
    void onItemClick(int position);
}
