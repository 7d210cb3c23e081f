package nu.welnovel.measurement.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.cardview.widget.CardView;

import nu.welnovel.measurement.R;
import nu.welnovel.measurement.util.MeasureUnit;

/**
 * Card panel that loads its settings from the "app" preferences, shows them in its controls, saves
 * each change and passes it to the listener.
 */
public class SettingView extends CardView implements AdapterView.OnItemSelectedListener {
    private OnSettingChangedListener listener;
    private SharedPreferences preferences;

    /**
     * Each callback runs only after the new value has been handed to the preferences editor.
     */
    public interface OnSettingChangedListener {
        void onMapStyleChanged(int style);
        void onTextStyleChanged(int style);
        void onAreaUnitChanged(MeasureUnit unit);
        void onShowPerimeterChanged(boolean show);
        void onDistanceUnitChanged(MeasureUnit unit);
        void onShowPtoPChanged(boolean show);
        void onClose();
    }

    /**
     * Every constructor runs initViews, so the view is set up the same way whether it is built in
     * code or inflated from XML.
     */
    public SettingView(Context context) {
        super(context);
        initViews();
    }

    public SettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Set CardView params
        setUseCompatPadding(true);
        // Alpha 225 of 255 makes the white card slightly see-through.
        setBackgroundColor(Color.argb(225, 255, 255, 255));

        // Inflate our UI from its XML layout description.
        View view = inflate(getContext(), R.layout.customview_settingview, this);

        // Handle click event for close button
        view.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Until a listener is set, tapping close does nothing.
                if (listener != null) listener.onClose();
            }
        });

        // Get shared preferences
        preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);

        int mapStyle = preferences.getInt("mapStyle", 1);
        int textStyle = preferences.getInt("textStyle", 0);
        // Area units are stored as their MeasureUnit code, which is the spinner position plus 100,
        // so 100 is subtracted to get the position back. For example, a stored 102 selects spinner
        // row 2.
        int areaUnit = preferences.getInt("areaUnit", MeasureUnit.SQ_METERS.getCode()) - 100; // 100 is offset
        // Distance units are stored as the raw spinner position, which is also passed to
        // MeasureUnit.fromCode, so position and code must line up.
        int distanceUnit = preferences.getInt("distanceUnit", MeasureUnit.METERS.getCode());
        boolean showPerimeter = preferences.getBoolean("showPerimeter", true);
        boolean showPtoP = preferences.getBoolean("showPtoP", true);

        // Get reference of RadioGroup
        RadioGroup rgMapStyle = findViewById(R.id.rgMapStyle);
        // Check the corresponding RadioButton for the map style
        switch (mapStyle) {
            // A stored value other than 0, 1 or 2 leaves no map style button checked.
            case 0:
                rgMapStyle.check(R.id.rbMapNormal);
                break;
            case 1:
                rgMapStyle.check(R.id.rbMapSatellite);
                break;
            case 2:
                rgMapStyle.check(R.id.rbMapHybrid);
                break;
        }
        // Register a listener to handle RadioButton selection events
        rgMapStyle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Map the selected RadioButton id to the stored map style, -1 if none matches
                int mapStyle;
                switch (checkedId) {
                    case R.id.rbMapHybrid:
                        mapStyle = 2;
                        break;
                    case R.id.rbMapNormal:
                        mapStyle = 0;
                        break;
                    case R.id.rbMapSatellite:
                        mapStyle = 1;
                        break;
                    // -1 is saved and sent as it is. On the next start no button is checked,
                    // because the restore switch has no case for it.
                    default:
                        mapStyle = -1;
                        break;
                }
                preferences.edit().putInt("mapStyle", mapStyle).apply();
                // Send update on registered listener
                if (listener != null) listener.onMapStyleChanged(mapStyle);
            }
        });

        // Get reference of RadioGroup
        RadioGroup rgTextStyle = findViewById(R.id.rgTextStyle);
        // Check the corresponding RadioButton for the text style
        switch (textStyle) {
            case 0:
                rgTextStyle.check(R.id.rbTextLight);
                break;
            case 1:
                rgTextStyle.check(R.id.rbTextDark);
                break;
        }

        // Register a listener to handle RadioButton selection events
        rgTextStyle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Map the selected RadioButton id to the stored text style
                int textStyle;
                switch (checkedId) {
                    case R.id.rbTextLight:
                        textStyle = 0;
                        break;
                    case R.id.rbTextDark:
                        textStyle = 1;
                        break;
                    default:
                        textStyle = -1;
                        break;
                }

                preferences.edit().putInt("textStyle", textStyle).apply();
                // Send update on registered listener
                if (listener != null) listener.onTextStyleChanged(textStyle);
            }
        });


        // Get reference of the Spinner and set its selection to the saved area unit (fallback to square meters if none)
        Spinner spAreaUnit = findViewById(R.id.spAreaUnit);
        spAreaUnit.setSelection(areaUnit);
        // Handle Spinner item selection events in the onItemSelected method of this view
        spAreaUnit.setOnItemSelectedListener(this);

        // Get reference of the CheckBox and set its checked state to the saved value (fallback to true if not found)
        CheckBox cbShowPerimeter = findViewById(R.id.cbShowPerimeter);
        // The restored state is set before the listener is attached, so it is not written back and
        // no callback fires.
        cbShowPerimeter.setChecked(showPerimeter);
        // Set a callback to handle CheckBox checked state change events
        cbShowPerimeter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                preferences.edit().putBoolean("showPerimeter", b).apply();
                // Send update on registered listener
                if (listener != null) listener.onShowPerimeterChanged(b);
            }
        });

        // Get reference of the CheckBox and set its checked state to the saved value (fallback to true if not found)
        CheckBox cbShowPtoP = findViewById(R.id.cbShowPtoP);
        cbShowPtoP.setChecked(showPtoP);
        // Set a callback to handle CheckBox checked state change events
        cbShowPtoP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                preferences.edit().putBoolean("showPtoP", b).apply();
                // Send update on registered listener
                if (listener != null) listener.onShowPtoPChanged(b);
            }
        });

        // Get reference of the Spinner and set its selection to the saved distance unit (fallback to meters if none)
        Spinner spDistanceUnit = findViewById(R.id.spDistanceUnit);
        spDistanceUnit.setSelection(distanceUnit);
        // Handle Spinner item selection events in the onItemSelected method of this view
        spDistanceUnit.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // Both spinners share this callback and are told apart by view id. Any other id is
        // ignored.
        switch (adapterView.getId()) {
            case R.id.spDistanceUnit:
                // Save the selected index so that it can be restored later
                preferences.edit().putInt("distanceUnit", position).apply();
                // Send update on registered listener
                if (listener != null) listener.onDistanceUnitChanged(MeasureUnit.fromCode(position));
                break;
            // This reverses the offset used when reading: spinner row 3 is saved and reported as
            // code 103.
            case R.id.spAreaUnit:
                // Save the selected index so that it can be restored later
                preferences.edit().putInt("areaUnit", position + 100).apply(); // 100 is the offset
                // Send update on registered listener
                if (listener != null) listener.onAreaUnitChanged(MeasureUnit.fromCode(position + 100));
                break;
        }
    }

    /**
     * Nothing is saved when a spinner loses its selection.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {}

    // Setter for the OnSettingChangedListener
    public void setOnSettingChangedListener(OnSettingChangedListener listener) {
        // Passing null detaches the listener. Every callback checks for null, so later changes are
        // still saved.
        this.listener = listener;
    }
}
