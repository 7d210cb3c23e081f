/*
 * Lists the groups, lets the user add, rename or delete them through GroupNameDialogFragment, and
 * returns a tapped group's _id to the host activity. setUpListView builds the adapter from
 * GroupTable.queryAllGroups and wires both the row tap and the adapter's rename and delete
 * callbacks. Every dialog gets the same callback, which swaps a newly queried cursor into the
 * adapter after a change. The adapter field is set in onCreateView and is used by onDestroyView
 * and by the dialog callbacks, so those depend on the view having been created.
 */
package nu.welnovel.measurement.group.editor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import nu.welnovel.measurement.R;
import nu.welnovel.measurement.group.GroupCursorAdapter;
import nu.welnovel.measurement.database.GroupTable;

public class GroupEditorFragment extends Fragment {
    private GroupCursorAdapter adapter;
    public static GroupEditorFragment newInstance() {
        GroupEditorFragment fragment = new GroupEditorFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.group_fragment_title));
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_group_editor, container, false);
        setUpListView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The list's cursor is closed with its view.
        adapter.changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items already added by the host activity, so only group_menu is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.group_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.add_menu) {
            // With a null name and a null message, the dialog opens with an empty text field; the
            // btn_add label is what makes the dialog run the insert path.
            showGroupDialog(null, getString(R.string.new_group_title), null, true, getString(R.string.btn_add));

            return true;
        }

        // Finishes without calling setResult, so the caller gets RESULT_CANCELED unless a result
        // was set earlier.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void setUpListView(View view) {
        // The root handles every touch that no child takes, so taps on empty space do not pass to
        // views stacked behind this fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumăm toate evenimentele de atingere
                return true;
            }
        });
        ListView listView = view.findViewById(R.id.listView);

        // The adapter owns this cursor. changeCursor in the dialog callback and in onDestroyView
        // closes it when it is replaced.
        adapter = new GroupCursorAdapter(getActivity(), GroupTable.queryAllGroups(getContext()), true);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Obțineți sursa de date de la adapterul listView-ului
                GroupCursorAdapter adapter = (GroupCursorAdapter) parent.getAdapter();
                // This is the same adapter as the field; the local variable hides the field.
                Cursor cursor = adapter.getCursor();

                // Mutați cursorul la poziția curentă pentru a obține datele corespunzătoare
                cursor.moveToPosition(position);

                // Obțineți indexul coloanei corespunzătoare id-ului grupului
                int idColumnIndex = cursor.getColumnIndex("_id");
                // Rows without an _id column ignore the tap. For example, a tap on a row with _id
                // 7 finishes the activity with RESULT_OK and the extra groupId = 7.
                if (idColumnIndex != -1) {
                    // Obțineți id-ul grupului din poziția curentă a cursorului
                    int groupId = cursor.getInt(idColumnIndex);

                    // Creați un obiect Intent pentru a transmite datele înapoi
                    Intent returnIntent = new Intent();

                    // Adăugați id-ul grupului în obiectul Intent
                    returnIntent.putExtra("groupId", groupId);

                    // Setați rezultatul cu succes și includeți datele în obiectul Intent
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);

                    // Închideți Activitatea
                    getActivity().finish();

                }
            }
        });

        adapter.setListener(new GroupCursorAdapter.OnGroupActionListener() {
            @Override
            public void onRename(String groupName) {
                // Passing the current name pre-fills the text field, and the btn_rename label
                // makes the dialog check the new name and then rename.
                showGroupDialog(groupName, getString(R.string.rename_group_title), null, true, getString(R.string.btn_rename));
            }

            @Override
            public void onDelete(String groupName) {
                // The text field is hidden and the message ends with the name, a closing quote and
                // a question mark; for a group named Home it ends with Home"?.
                showGroupDialog(groupName, getString(R.string.delete_group_title), getString(R.string.delete_group_message)+groupName+"\"?", false, getString(R.string.btn_delete));
            }
        });
    }

    /**
     * positiveText also picks the dialog's action, so it must equal the btn_add, btn_rename or
     * btn_delete string for the button to do anything.
     */
    private void showGroupDialog(String groupName, String title, String description, boolean showEditText, String positiveText) {
        GroupNameDialogFragment dialog = GroupNameDialogFragment.newInstance(groupName, title, description, showEditText, positiveText);
        dialog.setCallback(new GroupNameDialogFragment.DialogCallback() {
            @Override
            public void onGroupChanged() {
                // changeCursor closes the previous cursor, and the list redraws from the new
                // query.
                adapter.changeCursor(GroupTable.queryGroups(getContext(), null, false));
            }
            @Override
            public void onCancelled() {
            }
        });
        // Shown through the parent fragment manager; the callback is stored only on this dialog
        // instance.
        dialog.show(getParentFragmentManager(), "test");
    }

}
