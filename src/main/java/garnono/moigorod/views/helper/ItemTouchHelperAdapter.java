package garnono.moigorod.views.helper;

/**
 * Adapter side of drag-to-reorder: told each time a dragged item passes over another.
 */
public interface ItemTouchHelperAdapter {

    /**
     * @return true if the item was moved
     */
    boolean onItemMove(int fromPosition, int toPosition);
}
