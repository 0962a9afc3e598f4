package callback;

/**
 * Declares nothing of its own and only extends Play services' ConnectionCallbacks.
 */
public interface ExtendedCallback extends com.google.android.gms.common.api.internal.ConnectionCallbacks {
}
