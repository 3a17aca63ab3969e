package garnono.moigorod.views.helper;

/**
 * View holder side of drag-to-reorder: told when its drag starts and when it ends.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
