/*
 * Button whose three constructors each end by setting its typeface to a font read from the app's
 * assets. This holds whether the view is inflated from XML, with or without a style, or built in
 * code.
 */
package app.lorvetra.nirousaz.customView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button that applies the asset font on every constructor, as EditText_Poppins_Regular does.
 */
public class Button_Poppins_Regular extends AppCompatButton {

    public Button_Poppins_Regular(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public Button_Poppins_Regular(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Button_Poppins_Regular(Context context) {
        super(context);
        init();
    }

    private void init() {
        // In the layout editor's preview this is skipped and the view keeps its default typeface.
        // Otherwise a new Typeface is read from assets on every construction.
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "font/IRANYekanFarsiDigit.ttf");
            setTypeface(tf);
        }
    }
}
