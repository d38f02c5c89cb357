package biblia.reina.valera.gratis.completa;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * The cursor adapter every list and grid uses; the screens override getView for their styling.
 */
public class CursorListAdapter extends SimpleCursorAdapter {

    public CursorListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
