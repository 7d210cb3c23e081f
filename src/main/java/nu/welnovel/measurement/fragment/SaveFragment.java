/*
 * Shows a form that either saves a new measurement (newInstance with mode, path points, perimeter
 * and area) or edits the name, description and group of a stored one (newEditInstance with its row
 * id). onCreate reads the arguments, and onCreateView builds the form: a group spinner whose first
 * row is "no group", the stored values or a restored draft, and a PNG thumbnail. Save inserts or
 * updates through MeasurementDao, and a new row's tmp.png is renamed to match its id.
 * closeFragment stores the draft, removes the fragment, pops the back stack and calls
 * SaveListener.onClosed, so setListener must be called before the user acts.
 */
package nu.welnovel.measurement.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;

import nu.welnovel.measurement.MainActivity;
import nu.welnovel.measurement.R;
import nu.welnovel.measurement.SecondActivity;
import nu.welnovel.measurement.adapter.database.MeasurementDao;
import nu.welnovel.measurement.database.GroupTable;
import nu.welnovel.measurement.util.MapUtils;

public class SaveFragment extends Fragment implements View.OnClickListener {
    /**
     * Request code for the group editor started from ivEditGroup; onActivityResult matches on it.
     */
    private static final int REQUEST_EDIT_GROUP = 55;
    private EditText etName;
    private EditText etDescription;
    /**
     * Stays NONE unless newInstance supplied a mode; it is mapped to the stored type 0, 1 or 2 on
     * insert.
     */
    private MainActivity.Mode mode = MainActivity.Mode.NONE;
    private SaveListener listener;
    private AppCompatSpinner spinnerGroup;
    /**
     * Path vertices of a new measurement, passed through MapUtils.encodePath when inserted.
     */
    private ArrayList<LatLng> points;
    /**
     * -1 matches the _id of the "no group" row, so an untouched spinner saves -1. The item
     * listener and onActivityResult both overwrite it.
     */
    private int groupId = -1;
    private SimpleCursorAdapter adapter;
    private double perimeter;
    private double area;
    /**
     * -1 means a new measurement; any other value is the row being edited and switches the save
     * path, the thumbnail file and whether a draft is kept.
     */
    private int rowId = -1;

    /**
     * onSaved fires only after a successful insert, and onClosed fires whenever closeFragment gets
     * past its activity and fragment manager checks.
     */
    public interface SaveListener {
        void onSaved();
        void onClosed();
    }

    /**
     * The four values go under keys param1 to param4, which onCreate reads back only when no
     * edit_rowid is present.
     */
    public static SaveFragment newInstance(MainActivity.Mode mode, ArrayList<LatLng> points, double perimeter, double area) {
        SaveFragment fragment = new SaveFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", mode);
        args.putParcelableArrayList("param2", points);
        args.putDouble("param3", perimeter);
        args.putDouble("param4", area);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the row id is stored; mode, points, perimeter and area keep their defaults because
     * onCreate skips them in edit mode.
     */
    public static SaveFragment newEditInstance(int rowId) {
        SaveFragment fragment = new SaveFragment();
        Bundle args = new Bundle();
        args.putInt("edit_rowid", rowId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // edit_rowid takes precedence. The mode, points, perimeter and area are read only when no
        // edit row was given.
        if (getArguments() != null) {
            rowId = getArguments().getInt("edit_rowid", -1);
            if (rowId == -1) {
                mode = (MainActivity.Mode) getArguments().getSerializable("param1");
                points = getArguments().getParcelableArrayList("param2");
                perimeter = getArguments().getDouble("param3");
                area = getArguments().getDouble("param4");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_save, container, false);
        // Touches that no child view consumes reach the root and close the form, and returning
        // true consumes them.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                closeFragment();
                return true;
            }
        });
        etName = view.findViewById(R.id.etName);
        etDescription = view.findViewById(R.id.etDescription);
        view.findViewById(R.id.btnCancel).setOnClickListener(this);
        view.findViewById(R.id.ivClose).setOnClickListener(this);
        view.findViewById(R.id.btnSave).setOnClickListener(this);
        spinnerGroup = view.findViewById(R.id.spinnerGroup);
        // The merged cursor carries _id and groupName columns; SimpleCursorAdapter needs _id, and
        // groupName is bound to text1.
        Cursor groupCursor = buildGroupCursor();
        adapter = new SimpleCursorAdapter(
                getActivity(), android.R.layout.simple_spinner_item, groupCursor,
                new String[]{"groupName"}, new int[]{android.R.id.text1}, 0);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGroup.setAdapter(adapter);
        // Position 0 is always the "no group" row from buildGroupCursor.
        spinnerGroup.setSelection(0);
        if (rowId != -1) {
            // When the row exists, name and description are filled in. The group is selected and
            // groupId set only if that id appears in the spinner; otherwise groupId stays -1.
            Cursor c = MeasurementDao.getMeasurement(getContext(), rowId);
            if (c.getCount() > 0) {
                c.moveToFirst();
                etName.setText(c.getString(c.getColumnIndex("name")));
                etDescription.setText(c.getString(c.getColumnIndex("description")));
                int id = c.getInt(c.getColumnIndex("groupId"));
                int pos = findGroupPosition(id);
                // -99 is findGroupPosition's not-found value.
                if (pos != -99) {
                    spinnerGroup.setSelection(pos);
                    groupId = id;
                }
            }
            c.close();
        }
        spinnerGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Cursor cursor = (Cursor) spinnerGroup.getSelectedItem();
                // Reads the selected row's _id, so choosing "no group" sets groupId back to -1.
                groupId = cursor.getInt(cursor.getColumnIndex("_id"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        ImageView ivEditGroup = view.findViewById(R.id.ivEditGroup);
        ivEditGroup.setOnClickListener(this);
        ImageView ivThumbnail = view.findViewById(R.id.ivThumbnail);
        // A new measurement shows cache/tmp.png, and an edit shows files/<rowId>.png, for example
        // files/12.png for row 12. Nothing is shown if the file is missing.
        File pngFile = new File(getActivity().getCacheDir(), "tmp.png");
        if (rowId != -1) {
            pngFile = new File(getActivity().getFilesDir(), rowId + ".png");
        }
        if (pngFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(pngFile.getAbsolutePath());
            ivThumbnail.setImageBitmap(bitmap);
        }
        // Runs after the spinner's default selection, so a restored position replaces position 0.
        if (rowId == -1) restorePreferences();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The group spinner's cursor is closed with its view.
        adapter.changeCursor(null);
        super.onDestroyView();
    }

    /**
     * Linear scan over the adapter rows, comparing each _id. With rows whose ids are -1, 3 and 7,
     * searching for 7 returns 2, and searching for 5 returns -99.
     */
    private int findGroupPosition(int groupId) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor c = (Cursor) adapter.getItem(i);
            if (c.getInt(c.getColumnIndex("_id")) == groupId) {
                return i;
            }
        }
        return -99;
    }

    public void setListener(SaveListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCancel:
            case R.id.ivClose:
                closeFragment();
                break;
            case R.id.btnSave:
                // In edit mode only name, group and description are passed; perimeter and area go
                // as -1.0 and the path as null. An update count above zero counts as success, and
                // the form closes either way.
                if (rowId != -1) {
                    if (MeasurementDao.updateMeasurement(getContext(), rowId, etName.getText().toString(), groupId,
                            etDescription.getText().toString(), -1.0, -1.0, null) > 0) {
                        Toast.makeText(getContext(), getString(R.string.edit_success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.edit_error), Toast.LENGTH_SHORT).show();
                    }
                    closeFragment();
                    break;
                }
                // stored measurement type: 0 none, 1 area, 2 distance
                int type = 0;
                if (mode == MainActivity.Mode.AREA)
                    type = 1;
                else if (mode == MainActivity.Mode.DISTANCE)
                    type = 2;

                // Any id above zero counts as a successful insert; otherwise an error toast is
                // shown and the form closes.
                long id = MeasurementDao.insertMeasurement(getContext(), etName.getText().toString(), groupId,
                        etDescription.getText().toString(), perimeter, area, type, MapUtils.encodePath(points));
                if (id > 0) {
                    // The dialog cannot be cancelled. Once it is shown, a 700 ms delayed task
                    // notifies onSaved, dismisses the dialog and closes the form, so the listener
                    // hears of the save only after that pause.
                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage(getString(R.string.saving_database));
                    progressDialog.setCancelable(false);
                    progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) listener.onSaved();
                                    if (progressDialog.isShowing())
                                        progressDialog.dismiss();
                                    closeFragment();
                                }
                            }, 700);
                        }
                    });
                    // The temporary thumbnail is renamed to <id>.png in the files directory, the
                    // same name onCreateView looks up in edit mode, before the dialog is shown.
                    File pngFile = new File(getActivity().getCacheDir(), "tmp.png");
                    pngFile.renameTo(new File(getActivity().getFilesDir(), id + ".png"));
                    progressDialog.show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.save_error), Toast.LENGTH_SHORT).show();
                    closeFragment();
                }
                break;
            case R.id.ivEditGroup:
                // Opens SecondActivity with fragment "group" so groups can be edited; the result
                // comes back in onActivityResult under REQUEST_EDIT_GROUP.
                Intent intent = new Intent(getContext(), SecondActivity.class);
                intent.putExtra("fragment", "group");
                startActivityForResult(intent, REQUEST_EDIT_GROUP);
                break;
        }
    }

    /**
     * The draft of a new measurement is stored before anything else, even when no activity is
     * available. onClosed is reached only when both the activity and the fragment manager are
     * present.
     */
    private void closeFragment() {
        savePreferences();
        FragmentActivity activity = getActivity();
        if (activity == null){ return ; }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager == null) { return; }
        // The fragment is removed, and then the back stack is popped as well.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(this);
        transaction.commit();
        fragmentManager.popBackStack();
        if (listener != null) listener.onClosed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_EDIT_GROUP:
                if (adapter != null) {
                    // The group list is rebuilt whatever the resultCode, so groups added or
                    // renamed in the editor appear in the spinner.
                    Cursor cursor = adapter.getCursor();
                    Cursor newCursor = buildGroupCursor();
                    adapter.changeCursor(newCursor);
                    cursor.close();
                    if (data != null) {
                        // A returned groupId, with -99 meaning none was sent, becomes the current
                        // group and is selected by its position in the rebuilt list.
                        int returnId = data.getIntExtra("groupId", -99);
                        if (returnId != -99) {
                            int pos = findGroupPosition(returnId);
                            groupId = returnId;
                            spinnerGroup.setSelection(pos);
                        }
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Puts a one-row MatrixCursor (_id -1, the "no group" string) ahead of every group from
     * GroupTable, so row 0 is always "no group" and its id equals groupId's default.
     */
    private Cursor buildGroupCursor() {
        Cursor cursor = GroupTable.queryAllGroups(getContext());
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "groupName"});
        matrixCursor.addRow(new String[]{"-1", getString(R.string.no_group)});
        Cursor[] cursors = new Cursor[]{matrixCursor, cursor};
        return new MergeCursor(cursors);
    }

    /**
     * Restores the draft from the "save" preferences; missing text defaults to empty. The saved
     * spinner position is applied only when it is within the current item count, since that count
     * may have changed.
     */
    private void restorePreferences() {
        Activity activity = getActivity();
        if (activity == null) { return; }
        SharedPreferences prefs = activity.getSharedPreferences("save", Activity.MODE_PRIVATE);
        etName.setText(prefs.getString("etName", ""));
        etDescription.setText(prefs.getString("etDescription", ""));
        int spinnerPos = prefs.getInt("spinnerGroup", -1);
        if (spinnerPos != -1 && spinnerPos < spinnerGroup.getCount()) {
            spinnerGroup.setSelection(spinnerPos);
        }
    }

    /**
     * Stores the spinner position, not the group id, together with both text fields.
     */
    private void savePreferences() {
        Activity activity = getActivity();
        // Only new measurements keep a draft, so an edit leaves it as it was.
        if (activity == null || rowId != -1) { return; }
        SharedPreferences prefs = activity.getSharedPreferences("save", Activity.MODE_PRIVATE);
        if (prefs != null) {
            prefs.edit().putInt("spinnerGroup", spinnerGroup.getSelectedItemPosition())
                    .putString("etName", etName.getText().toString())
                    .putString("etDescription", etDescription.getText().toString())
                    .apply();
        }
    }

    @Override
    public void onPause() {
        // Saving here keeps the draft when the screen is left without closing the form.
        savePreferences();
        super.onPause();
    }
}
