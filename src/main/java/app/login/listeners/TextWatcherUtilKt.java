package app.login.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import app.support.AppHelper;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * An extension function to bind a TextWatcher lambda expression to an EditText and
 * converts it to a TextWatcher
 *
 * @param listener lambda or function to pass the text string into when the value changes
 */
public final class TextWatcherUtilKt {
    /**
     * Only afterTextChanged reaches the listener, once per edit, including text set from code.
     */
    public static final void bindTextWatcher(final EditText $this$bindTextWatcher, final Function1<? super String, Unit> listener) {
        $this$bindTextWatcher.addTextChangedListener((TextWatcher) new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                AppHelper.checkParameterNotNull(s, "s");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppHelper.checkParameterNotNull(s, "s");
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // String.valueOf turns a null Editable into the string "null" rather than passing
                // null on.
                listener.invoke(String.valueOf(editable));
            }
        });
    }
}
