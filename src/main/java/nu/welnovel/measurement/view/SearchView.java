/*
 * Provides a card holding a search field, a clear icon and a search icon. The clear icon empties
 * the field and is shown only while the field has text. A tap on the search icon, or the
 * keyboard's search action, passes the current text to the OnSearchListener and hides the soft
 * keyboard. The listener is optional and is set through setOnSearchClickListener.
 */
package nu.welnovel.measurement.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import nu.welnovel.measurement.R;

public class SearchView extends CardView {
    private EditText etSearch;
    private ImageView ivClear;
    private OnSearchListener listener;

    public interface OnSearchListener {
        void onSearch(String query);
    }

    public void setOnSearchClickListener(OnSearchListener onSearchClickListener) {
        this.listener = onSearchClickListener;
    }

    public SearchView(Context context) {
        super(context);
        init();
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setUseCompatPadding(true);
        // Alpha 225 of 255 makes the white card slightly see-through.
        setBackgroundColor(Color.argb(225, 255, 255, 255));
        // Inflates the layout into this card, so the returned view is the card itself.
        View v = inflate(getContext(), R.layout.customview_searchview, this);
        etSearch = v.findViewById(R.id.etSearch);
        ivClear = v.findViewById(R.id.ivClear);
        ImageView ivSearch = v.findViewById(R.id.ivSearch);
        ivClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                etSearch.setText("");
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field hides the clear icon but keeps its space, since INVISIBLE is used
                // rather than GONE.
                if (editable.length() <= 0) {
                    ivClear.setVisibility(INVISIBLE);
                } else {
                    ivClear.setVisibility(VISIBLE);
                }
            }
        });
        ivSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The keyboard is hidden even when no listener is set.
                if (listener != null) {
                    listener.onSearch(etSearch.getText().toString());
                }
                InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only handled when a listener exists. Otherwise false is returned and the action
                // falls through to default handling, so the keyboard stays open.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && listener != null) {
                    listener.onSearch(etSearch.getText().toString());
                    InputMethodManager inputMethodManager = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });
    }
}
