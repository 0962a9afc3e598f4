/*
 * Opens the dialer prefilled with the tapped view's text without placing a call; the view must be
 * a TextView, or the cast throws.
 */
package mapsupport;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

public final class PhoneCallClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        String number = ((TextView) view).getText().toString();
        view.getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }
}
