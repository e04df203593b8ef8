/*
 * An EditText that sets a font loaded from the app's assets as soon as it is built, and that flips
 * its gravity on every text change: START while the field is empty and END once it holds text.
 */
package app.lorvetra.nirousaz.customView;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatEditText;

public class EditText_Poppins_Regular extends AppCompatEditText {

    public EditText_Poppins_Regular(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EditText_Poppins_Regular(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditText_Poppins_Regular(Context context) {
        super(context);
        init();
    }

    /**
     * All three constructors run this. The font file is skipped in the layout editor preview,
     * where isInEditMode is true.
     */
    private void init() {
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "font/IRANYekanFarsiDigit.ttf");
            setTypeface(tf);
        }
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Gravity is set before the parent runs, from the current text, so clearing the field
        // moves the hint back to the start.
        if (getText() != null) {
            if (getText().toString().isEmpty())
                setGravity(Gravity.START);
            else
                setGravity(Gravity.END);
        }
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }
}
