package callback;

/**
 * Declares nothing of its own and only extends t0.a_2.
 */
public interface ExtendedCallback extends t0.a_2 {
}
