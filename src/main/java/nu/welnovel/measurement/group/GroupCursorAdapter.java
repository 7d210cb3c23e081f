/*
 * Binds each row of a group cursor to a list item that shows the group name with rename and delete
 * icons, and passes icon taps to one OnGroupActionListener as the group name. newView only
 * inflates the row. bindView fills the text and sets new click handlers on every bind, so a
 * recycled row reports the name of the row it now shows. The listener is read at click time, so it
 * may be set after the adapter is attached.
 */
package nu.welnovel.measurement.group;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import nu.welnovel.measurement.R;

public class GroupCursorAdapter extends CursorAdapter {

    /**
     * Null until setListener is called; while it is null, icon taps do nothing.
     */
    private OnGroupActionListener listener;

    public interface OnGroupActionListener {
        void onRename(String groupName);
        void onDelete(String groupName);
    }

    public GroupCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView groupTextView = view.findViewById(R.id.textViewGroup);
        // If the cursor has no groupName column, the row's text and handlers are left unchanged,
        // which for a recycled view means those of an earlier row.
        int nameIndex = cursor.getColumnIndex("groupName");
        if (nameIndex != -1) {
            final String groupName = cursor.getString(nameIndex);
            groupTextView.setText(groupName);
            // The final groupName is captured by each handler, so a tap reports the value from
            // this bind rather than the cursor's later position.
            view.findViewById(R.id.ivRename).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Apelează callback-ul din Activity sau Fragment
                    if (listener != null) {
                        listener.onRename(groupName);
                    }
                }
            });
            view.findViewById(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Apelează callback-ul din Activity sau Fragment
                    if (listener != null) {
                        listener.onDelete(groupName);
                    }
                }
            });
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the ListView adds the row itself; parent is still passed
        // so the item layout's params are applied.
        return LayoutInflater.from(context).inflate(R.layout.group_list_item, parent, false);
    }

    public void setListener(OnGroupActionListener listener) {
        this.listener = listener;
    }
}
