/*
 * Runs one of two jobs picked by mode on the activity's OtpManager, so whoever creates it decides
 * both the branch and the thread.
 */
package booking;

import android.widget.ListView;

import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.main.BookingSiteActivity;

import java.util.Objects;

import app.imageload.OtpManager;
import app.login.listeners.ActivityRunnable;

/**
 * mode 0 (on its own thread) clears and syncs the API token, then requests the booking login
 * token on the UI thread; mode 1 (on the main looper) fills the side bar with the company's
 * contacts.
 */
public final class BookingTask implements Runnable {
    public final BookingSiteActivity activity;
    public final int mode;

    public BookingTask(BookingSiteActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Throws NullPointerException before either branch if the activity has no fileController.
        OtpManager controller = Objects.requireNonNull(activity.fileController);
        // Any mode other than 0 takes the contact branch.
        if (mode == 0) {
            controller.settingsStore.clear();
            controller.settingsStore.sync();
            activity.runOnUiThread(new ActivityRunnable(activity, 1));
            return;
        }
        // The companyID string must parse as an integer; the adapter gets whatever the database
        // returns, which is null while the contact table is missing.
        int companyID = Integer.parseInt(activity.getResources().getString(R.string.companyID));
        ((ListView) activity.findViewCached(R.id.BookingLstContent))
                .setAdapter(activity.new ContactAdapter(controller.database.getContactsWithAttachments(companyID)));
    }
}
