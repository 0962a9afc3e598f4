/*
 * Setting any click listener makes a view clickable, so the overlay consumes taps even though
 * onClick does nothing with them.
 */
package booking;

import android.view.View;

/**
 * Set on the options overlay only so that it takes the taps, which then don't reach the page
 * under it. Holds no state, so one shared instance serves.
 */
public final class BookingOptionClickListener implements View.OnClickListener {
    public static final BookingOptionClickListener INSTANCE = new BookingOptionClickListener();

    @Override
    public final void onClick(View view) {
    }
}
