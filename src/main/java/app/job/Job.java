/*
 * A mutable record that JobQueue updates: it prunes cleared references from allocations and stamps
 * idleAtNanos when the last one goes.
 */
package app.job;

import java.lang.ref.Reference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A pooled job: its socket, when it last became idle, and references to the holders using it.
 */
public final class Job {
    public final Socket socket;
    public long idleAtNanos;
    public final List<Reference<?>> allocations = new ArrayList<>();

    public Job(Socket socket) {
        this.socket = socket;
    }
}
