/*
 * Text watcher that swaps a resend label for a submit label when an edit inserts more than four
 * characters at once. Only onTextChanged acts: it makes the resend label invisible and shows the
 * submit label with the submit text.
 */
package app.imageload;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.ut.dr.wai.R;

public final class SubmitButtonWatcher implements TextWatcher {
    public final TextView buttonText;
    public final Activity activity;
    public final TextView resendButtonText;

    public SubmitButtonWatcher(TextView textView, TextView textView2, Activity activity) {
        this.buttonText = textView;
        this.resendButtonText = textView2;
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // i3 is the number of characters just inserted, not the total length. Typing one character
        // at a time never passes this check, but pasting five at once does.
        if (i3 <= 4) {
            return;
        }
        // When the submit label is already visible, later large edits leave it and its text alone.
        if (this.buttonText.getVisibility() != View.VISIBLE) {
            this.resendButtonText.setVisibility(View.INVISIBLE);
            this.buttonText.setVisibility(View.VISIBLE);
            this.buttonText.setText(this.activity.getResources().getString(R.string.btnSubmitText));
        }
    }
}
