/*
 * Binds rows of a measurement cursor to list items, showing the name, the group name, a formatted
 * area or distance value with its unit label, and a thumbnail read from app storage. Group ids in
 * each row become names through an id-to-name map. The constructor loads that map from GroupTable,
 * and reloadGroups rebuilds it. getGroupName and getGroupId translate between ids and names for
 * callers such as the list fragment. Unit labels and the MeasureUnit values used for formatting
 * are fixed for each adapter instance.
 */
package nu.welnovel.measurement.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import nu.welnovel.measurement.R;
import nu.welnovel.measurement.database.GroupTable;
import nu.welnovel.measurement.util.MeasureFormatter;
import nu.welnovel.measurement.util.MeasureUnit;

public class MeasureCursorAdapter extends CursorAdapter {
    private String areaUnit = "Sq.M";
    private String distanceUnit = "Meters";
    private final MeasureUnit areaUnitEnum;
    private final MeasureUnit distanceUnitEnum;

    /**
     * Builds the group map from all groups sorted by name, so map order, and thus getGroupNames,
     * is alphabetical. The measurement cursor is handed to super, while the group cursor is opened
     * and closed here.
     */
    public MeasureCursorAdapter(Context context, Cursor cursor, boolean autoRequery, String areaUnit, String distanceUnit, MeasureUnit areaUnitEnum, MeasureUnit distanceUnitEnum) {
        super(context, cursor, autoRequery);
        this.context = context;
        this.areaUnit = areaUnit;
        this.distanceUnit = distanceUnit;
        this.areaUnitEnum = areaUnitEnum;
        this.distanceUnitEnum = distanceUnitEnum;

        // Field initializers run right after super(), so this map replaces the one created at the
        // groupNames declaration. The context field has no initializer, so it keeps the value set
        // just above.
        groupNames = new LinkedHashMap();
        Cursor groupCursor = GroupTable.queryAllGroups(context);
        // An empty group table skips the loop and leaves an empty map. moveToFirst must come
        // before the do-while because the body reads the current row before advancing.
        if (groupCursor.getCount() > 0) {
            groupCursor.moveToFirst();
            do {
                int id = groupCursor.getInt(groupCursor.getColumnIndex("_id"));
                String name = groupCursor.getString(groupCursor.getColumnIndex("groupName"));
                groupNames.put(id, name);
            } while (groupCursor.moveToNext());
        }
        groupCursor.close();
    }

    private LinkedHashMap<Integer, String> groupNames = new LinkedHashMap<Integer, String>();

    /**
     * Returns the live values view of the current map, not a copy. After reloadGroups, a view
     * returned earlier still reflects the old map.
     */
    public Collection<String> getGroupNames() {
        return groupNames.values();
    }

    /**
     * Repeats the constructor's load. Call it after the group table changes so that row labels and
     * getGroupName match the table.
     */
    public void reloadGroups() {
        groupNames = new LinkedHashMap();
        Cursor groupCursor = GroupTable.queryAllGroups(context);
        if (groupCursor.getCount() > 0) {
            groupCursor.moveToFirst();
            do {
                int id = groupCursor.getInt(groupCursor.getColumnIndex("_id"));
                String name = groupCursor.getString(groupCursor.getColumnIndex("groupName"));
                groupNames.put(id, name);
            } while (groupCursor.moveToNext());
        }
        groupCursor.close();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView tvName = view.findViewById(R.id.tvName);
        setTextFromColumn(tvName, cursor, "name");

        // group name
        TextView tvGroup = view.findViewById(R.id.tvGroup);
        tvGroup.setText(getGroupName(cursor.getInt(cursor.getColumnIndex("groupId"))));

        // type
        int type = 1;
        // Rows without a type column are treated as area (1). A type other than 1 or 2 leaves the
        // value at "0" and sets no unit or type label.
        int typeIndex = cursor.getColumnIndex("type");
        if (typeIndex != -1)
            type = cursor.getInt(typeIndex);

        TextView tvValue = view.findViewById(R.id.tvValue);
        String value = "0";

        if (type == 1) {
            TextView tvUnit = view.findViewById(R.id.tvUnit);
            tvUnit.setText(areaUnit);

            TextView tvType = view.findViewById(R.id.tvType);
            tvType.setText(R.string.area);

            // A missing area column leaves the value at "0", while the unit and type labels are
            // still set.
            int areaIndex = cursor.getColumnIndex("area");
            if (areaIndex != -1) {
                double area = cursor.getDouble(areaIndex);
                value = MeasureFormatter.format(areaUnitEnum, area);
            }
        } else if (type == 2) {
            TextView tvUnit = view.findViewById(R.id.tvUnit);
            tvUnit.setText(distanceUnit);

            TextView tvType = view.findViewById(R.id.tvType);
            tvType.setText(R.string.distance);

            int distanceIndex = cursor.getColumnIndex("perimeter_distance");
            if (distanceIndex != -1) {
                double distance = cursor.getDouble(distanceIndex);
                value = MeasureFormatter.format(distanceUnitEnum, distance);
            }
        }
        tvValue.setText(value);

        // thumbnail
        ImageView ivThumbnail = view.findViewById(R.id.ivThumbnail);
        // Thumbnails are looked up by row id; for example, row 42 reads 42.png in the app's files
        // directory.
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        File fileImg = new File(context.getFilesDir(), id+".png");
        if (fileImg.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(fileImg.getAbsolutePath());
            ivThumbnail.setImageBitmap(bitmap);
        } else {
            // List item views are reused, so the image must be cleared; otherwise a row with no
            // file would keep the previous row's thumbnail.
            ivThumbnail.setImageBitmap(null);
        }
    }

    private Context context;
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // The latest context is stored because getGroupName uses it for the localized fallback
        // label. attachToRoot is false because the ListView attaches returned views itself.
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.measured_list_item, viewGroup, false);
    }

    /**
     * Ids not in the map, such as 0 or the id of a deleted group, yield the no-group label.
     */
    public String getGroupName(int id) {
        if (groupNames.containsKey(id))
            return groupNames.get(id);
        else
            return context != null ? context.getString(R.string.no_group) : "No Group";
    }

    /**
     * Scans the map in order, so with duplicate names the first id wins, and an unknown name gives
     * -1.
     */
    public int getGroupId(String name) {
        for (Map.Entry<Integer, String> entry  : groupNames.entrySet()) {
            if (entry.getValue().equals(name))
                return entry.getKey();
        }
        return -1;
    }

    /**
     * A missing column leaves the view's text unchanged, and any exception while reading is
     * swallowed, so one bad column does not stop the rest of the binding.
     */
    private void setTextFromColumn(TextView tv, Cursor c, String col_name) {
        try {
            int index = c.getColumnIndex(col_name);
            if (index == -1)
                return;
            tv.setText(c.getString(index));
        } catch (Exception e) {
            // silent ...
        }
    }
}
