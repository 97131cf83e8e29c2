/*
 * A text preference for a colour such as #FF80C018 that stores the colour as an int, the form in
 * which the widget configuration screens read their colour keys. Text that is no colour is not
 * stored.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import android.content.Context;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class ColorPreference extends EditTextPreference {
    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return String.format("#%08X", getPersistedInt(Color.WHITE));
    }

    @Override
    protected boolean persistString(String value) {
        try {
            return persistInt(Color.parseColor(value.trim()));
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            return false;
        }
    }
}
