/*
 * Lists saved measurements with MeasureCursorAdapter and narrows them by search text, type and
 * group. Those three filters live in fields shared by the listeners. Every change re-runs
 * MeasurementDao.searchMeasurements with all three current values and swaps the adapter's cursor.
 * Tapping a row opens EditMeasureDialog. Edit pushes a SaveFragment whose close refreshes both the
 * list and the group spinner, Delete refreshes the list, and View forwards the id to the
 * MeasureSelectionListener. Unit labels and MeasureUnit values arrive through newInstance and are
 * passed on to the adapter and the dialog.
 */
package nu.welnovel.measurement.screen;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import nu.welnovel.measurement.R;
import nu.welnovel.measurement.adapter.MeasureCursorAdapter;
import nu.welnovel.measurement.adapter.database.MeasurementDao;
import nu.welnovel.measurement.fragment.SaveFragment;
import nu.welnovel.measurement.util.MeasureUnit;

public class MeasureListFragment extends Fragment {
    /**
     * Receives ids chosen with the dialog's View button. When it is null, View only closes the
     * dialog.
     */
    private MeasureSelectionListener listener;
    private MeasureCursorAdapter adapter;
    private String searchText = "";
    private int typeFilter = 0; // 0 - All, 1 - area, 2 - distance
    private int groupFilter = -2; // -2 - All, -1 - No Group. else Group Id
    private LinearLayout filterLayout;
    private ArrayAdapter<String> groupSpinnerAdapter;
    /**
     * Backing list of the group spinner. It is cleared and refilled in place so that
     * groupSpinnerAdapter keeps observing the same object.
     */
    private ArrayList<String> groupItems;
    private ImageView expandArrow;
    private String areaUnit = "Sq.M";
    private String distanceUnit = "Meters";
    private MeasureUnit areaUnitEnum;
    private MeasureUnit distanceUnitEnum;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here. Other items go to super.onOptionsItemSelected.
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home item closes the whole host activity rather than popping this fragment.
                getActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public interface MeasureSelectionListener {
        void onMeasureSelected(int id);
    }

    /**
     * setupViews reads back exactly these keys, so instances must be created through this factory.
     */
    public static MeasureListFragment newInstance(String areaUnit, String distanceUnit, MeasureUnit areaUnitEnum, MeasureUnit distanceUnitEnum) {
        MeasureListFragment f = new MeasureListFragment();

        Bundle args = new Bundle();
        args.putString("unitArea", areaUnit);
        args.putString("unitDistance", distanceUnit);
        args.putSerializable("areaUnitEnum", areaUnitEnum);
        args.putSerializable("distanceUnitEnum", distanceUnitEnum);
        f.setArguments(args);

        return f;
    }

    private void setupViews(View view) {
        // Returning true consumes every touch on the root, so touches don't fall through to views
        // beneath this fragment's layout.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        areaUnit = getArguments().getString("unitArea");
        distanceUnit = getArguments().getString("unitDistance");
        areaUnitEnum = (MeasureUnit) getArguments().getSerializable("areaUnitEnum");
        distanceUnitEnum = (MeasureUnit) getArguments().getSerializable("distanceUnitEnum");

        // list view
        ListView listView = view.findViewById(R.id.listView);
        // The list starts from all measurements while the filters still hold their initial values:
        // empty text, type 0 and group -2.
        Cursor cursor = MeasurementDao.getAllMeasurements(getContext());
        adapter = new MeasureCursorAdapter(getActivity(), cursor, true, areaUnit, distanceUnit, areaUnitEnum, distanceUnitEnum);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped position is mapped back to a row by moving the adapter's cursor. Rows
                // lacking an _id or groupId column are ignored.
                Cursor cur = adapter.getCursor();
                cur.moveToPosition(i);
                int id;
                int indexId = cur.getColumnIndex("_id");
                int indexGroup = cur.getColumnIndex("groupId");
                if (indexId == -1 || indexGroup == -1)
                    return;

                id = cur.getInt(indexId);
                int group = cur.getInt(indexGroup);

                // The group id is resolved to a name here, so the dialog shows the same label as
                // the row.
                showEditDialog(id, adapter.getGroupName(group));
            }
        });

        // search text
        EditText editSearch = view.findViewById(R.id.editTextSearch);
        editSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String newText = editable.toString();
                // Skips a re-query when the text has not actually changed.
                if (searchText.equals(newText))
                    return;
                searchText = editable.toString();
                // changeCursor closes the previous cursor when it installs the new one.
                adapter.changeCursor(MeasurementDao.searchMeasurements(getContext(), searchText, typeFilter, groupFilter));
            }
        });

        // type filter
        Spinner spinnerType = view.findViewById(R.id.spType);
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinners report their initial selection once laid out. With position 0 and
                // typeFilter already 0, this returns without re-querying. The position is used
                // directly as the filter value, so the entries must stay in the order All, area,
                // distance.
                if (typeFilter == i)
                    return;
                typeFilter = i;

                // The old cursor is read before the swap so it can be closed after the new one is
                // installed.
                Cursor cur = adapter.getCursor();
                adapter.changeCursor(MeasurementDao.searchMeasurements(getContext(), searchText, typeFilter, groupFilter));
                cur.close();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // group filter
        Spinner spinnerGroup = view.findViewById(R.id.spGroup);
        // Positions 0 and 1 are fixed entries for all groups and no group. Group names follow in
        // the adapter's alphabetical order, so any position of 2 or more stands for a name rather
        // than an id.
        groupItems = new ArrayList<String>();
        groupItems.add(getString(R.string.all_group));
        groupItems.add(getString(R.string.no_group));
        groupItems.addAll(adapter.getGroupNames());
        groupSpinnerAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, groupItems);
        groupSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGroup.setAdapter(groupSpinnerAdapter);
        spinnerGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int group;
                if (i == 0) {
                    // Selecting All greys the spinner's displayed item text. The checks guard
                    // against that item view not existing yet.
                    if (adapterView.getCount() > 0 && adapterView.getChildAt(0) != null) {
                        ((TextView) adapterView.getChildAt(0)).setTextColor(Color.GRAY);
                    }
                    group = -2;
                } else if (i == 1) {
                    group = -1;
                } else {
                    // The name is mapped back to an id through the adapter. An unknown name gives
                    // -1, the same value as the no-group filter, and duplicate names resolve to
                    // the first id.
                    String groupName = adapterView.getSelectedItem().toString();
                    group = adapter.getGroupId(groupName);
                }

                // Selecting the same group again, or the spinner's initial selection, does not
                // re-query.
                if (groupFilter == group)
                    return;
                groupFilter = group;

                Cursor cur = adapter.getCursor();
                adapter.changeCursor(MeasurementDao.searchMeasurements(getContext(), searchText, typeFilter, groupFilter));
                cur.close();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // filter top click - show or hide filter layout
        LinearLayout linearTop = view.findViewById(R.id.llFilterTop);
        // Tapping the filter header toggles the filter panel when the finger lifts. The panel is
        // shown with the arrow turned 180 degrees and hidden with it at 360, which looks the same
        // as 0.
        expandArrow = view.findViewById(R.id.ivExpand);
        expandArrow.setColorFilter(Color.rgb(120,120,120));
        filterLayout = view.findViewById(R.id.llFilter);
        linearTop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (filterLayout.getVisibility() == View.GONE) {
                        // show
                        filterLayout.setVisibility(View.VISIBLE);
                        expandArrow.setRotation(180);
                    } else {
                        // hide
                        filterLayout.setVisibility(View.GONE);
                        expandArrow.setRotation(360);
                    }
                }
                // Consuming every event keeps the header's touches from reaching views below it.
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.my_measure_title));
        // Needed so the home item reaches onOptionsItemSelected.
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_measured_data, container, false);
        // setupViews needs the inflated view and the fragment arguments, so it runs after
        // inflation and before the view is returned.
        setupViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The list's cursor is closed with its view.
        adapter.changeCursor(null);
        super.onDestroyView();
    }

    /**
     * Opens the detail dialog for one measurement and wires its callbacks back into this list and
     * its filters.
     */
    private void showEditDialog(int id, String groupName) {
        EditMeasureDialog dialog =
                EditMeasureDialog.newInstance(id, groupName, areaUnit, distanceUnit, areaUnitEnum, distanceUnitEnum);
        dialog.setListener(new EditMeasureDialog.Listener() {
            @Override
            public void onEdit(int id) {
                // edit fragment
                SaveFragment fragment = SaveFragment.newEditInstance(id);
                // When the edit screen closes, the list is re-queried with the current filters and
                // the spinner's group names are rebuilt from a fresh load.
                fragment.setListener(new SaveFragment.SaveListener() {
                    @Override
                    public void onSaved() {
                    }

                    @Override
                    public void onClosed() {
                        adapter.changeCursor(MeasurementDao.searchMeasurements(getContext(), searchText, typeFilter, groupFilter));
                        adapter.notifyDataSetChanged();
                        if (groupSpinnerAdapter != null) {
                            // reloadGroups must run before getGroupNames, which returns the values
                            // of the current map. The two fixed entries are re-added first so
                            // positions 0 and 1 keep their meaning.
                            adapter.reloadGroups();
                            groupItems.clear();
                            groupItems.add(getString(R.string.all_group));
                            groupItems.add(getString(R.string.no_group));
                            groupItems.addAll(adapter.getGroupNames());
                            groupSpinnerAdapter.notifyDataSetChanged();
                        }
                    }
                });

                // The edit screen is added over this fragment in contentContainer rather than
                // replacing it. It goes on the back stack, so pressing back removes it.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.enter_from_top,R.anim.enter_from_top);
                ft.add(R.id.contentContainer, fragment);
                ft.addToBackStack("save");
                ft.commit();
            }

            @Override
            public void onDeleted() {
                // After a delete, the list is re-queried with the current filters; the group
                // spinner is left as it is.
                adapter.changeCursor(MeasurementDao.searchMeasurements(getContext(), searchText, typeFilter, groupFilter));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onView(int id) {
                if (listener != null) {
                    listener.onMeasureSelected(id);
                }
            }

            @Override
            public void onDismiss() {

            }
        });
        dialog.show(getParentFragmentManager(), "test");
    }

    /**
     * Set by the host before rows are tapped. The listener is held only in a field, so a recreated
     * fragment starts with none.
     */
    public void setListener(MeasureSelectionListener l) {
        listener = l;
    }
}
