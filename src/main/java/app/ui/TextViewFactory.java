/*
 * Builds a plain TextView in the app's standard text colour from a string resource id, gravity
 * flags and a size.
 */
package app.ui;

import android.content.Context;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.pelnevan.comuniodroid.R;

public class TextViewFactory {
    /**
     * A value of zero or below skips its setter and leaves the default. For example, text 0 gives
     * an empty view, while the text colour is always set.
     */
    public static TextView createTextView(Context ctx, float textSize, int text, int gravity) {
	TextView result = new TextView(ctx);
	if (text > 0)
	    result.setText(text);
	if (gravity > 0)
	    result.setGravity(gravity);
	// The size is in scaled pixels, the unit setTextSize(float) uses.
	if (textSize > 0)
	    result.setTextSize(textSize);
	// The colour is resolved through ContextCompat so that it works the same way on every API
	// level.
	result.setTextColor(ContextCompat.getColor(ctx, R.color.cstdtextcolor));
	return result;
    }
}
