/*
 * Its one method takes no arguments, so listeners learn only that the sync ended.
 */
package app.db;

/**
 * Hears the end of a company, contact and app-setting sync (SyncRunnable type 1).
 */
public interface DatabaseHelper {
    void onSyncFinished();
}
