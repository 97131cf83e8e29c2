/*
 * A dialog preference that flips its stored boolean each time the dialog closes with the positive
 * button.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class YesNoPreference extends DialogPreference {
    public YesNoPreference(Context context, AttributeSet atts) {
        super(context, atts);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if(positiveResult) {
            // An unset value counts as false, so the first confirmation stores true. The listener
            // receives the new value even when it is not persisted.
            boolean value = !getPersistedBoolean(false);
            if (shouldPersist()) {
                persistBoolean(value);
            }
            callChangeListener(value);
        }
    }
}
