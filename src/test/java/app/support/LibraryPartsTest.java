/*
 * Exercises assorted support classes directly: a PriorityHeap of indexed nodes, a CombinedContext
 * of coroutine elements, an accessibility provider and click span, and the Chip outline provider.
 * It also covers the cached instant-app check, two parcel creators, and the socket cleanup that
 * SplashTaskRunnable runs over a JobQueue. Each test builds its own objects and asserts what the
 * class did to them. The only state that outlives a test is static: the manager field cleared
 * afterwards and whatever InstantAppChecker caches.
 */
package app.support;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.gms.auth.api.signin.internal.GoogleSignInOptionsExtensionParcelable;
import com.google.android.gms.auth.api.signin.internal.OptionsExtensionCreator;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.server.converter.StringToIntConverter;
import com.google.android.gms.common.server.converter.ZaaParcelCreator;
import com.google.android.gms.common.server.converter.zaa;
import com.google.android.material.chip.Chip;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.chip.ChipOutlineProvider;
import app.context.CombinedContext;
import app.instantapp.InstantAppChecker;
import app.job.Job;
import app.job.JobQueue;
import app.splash.SplashTaskRunnable;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import com.ut.dr.wai.DrWaiApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import queue.HeapNode;
import queue.PriorityHeap;
import ui.accessibility.AccessibilityActionSpan;
import ui.accessibility.NodeProviderHelper;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    // The app's start cached its OtpManager in a static that outlives this test's application.
    @After
    public void forgetSharedFileController() {
        DrWaiApplication.sharedFileController = null;
    }

    /**
     * A minimal heap node. The heap writes its slot and owner back through the setters, and the
     * test reads the fields directly to see what removal reset.
     */
    static final class Item implements HeapNode, Comparable<Item> {
        final int key;
        int index;
        PriorityHeap<?> heap;

        Item(int key) {
            this.key = key;
        }

        public void setIndex(int i) {
            index = i;
        }

        public int getIndex() {
            return index;
        }

        public PriorityHeap<?> getHeap() {
            return heap;
        }

        public void setHeap(PriorityHeap<?> priorityHeap) {
            heap = priorityHeap;
        }

        public int compareTo(Item other) {
            return Integer.compare(key, other.key);
        }
    }

    @Test
    public void heapPollsInOrderAfterGrowthAndRemoval() {
        PriorityHeap<Item> heap = new PriorityHeap<>();
        Item five = null;
        // As a min-heap these keys settle as 1, 4, 2, 5, 6, 7, 3, leaving 5 in slot 3 with 4 as
        // its parent.
        for (int key : new int[]{1, 4, 2, 5, 6, 7, 3}) {
            Item item = new Item(key);
            heap.add(item);
            if (key == 5) five = item;
        }
        // the last node (3) fills slot 3 and must rise above 4
        assertSame(five, heap.removeAt(five.index));
        // Removal detaches the node: its index becomes -1 and its heap null.
        assertEquals(-1, five.index);
        assertNull(five.heap);
        StringBuilder order = new StringBuilder();
        // Polling until null drains the rest in ascending order with 5 gone, which shows the moved
        // 3 was sifted into place.
        for (Item item; (item = heap.poll()) != null; ) order.append(item.key).append(' ');
        assertEquals("1 2 3 4 6 7 ", order.toString());
        assertTrue(heap.isEmpty());
        assertNull(heap.peek());
    }

    /**
     * Each call makes a new element under the given key through an empty anonymous subclass.
     */
    private static CoroutineContext.Element element(CoroutineContext.Key<?> key) {
        return new AbstractCoroutineContextElement(key) {};
    }

    @Test
    public void combinedContextGetMinusKeyAndEquality() {
        CoroutineContext.Key<CoroutineContext.Element> ka = new CoroutineContext.Key<CoroutineContext.Element>() {};
        CoroutineContext.Key<CoroutineContext.Element> kb = new CoroutineContext.Key<CoroutineContext.Element>() {};
        CoroutineContext.Key<CoroutineContext.Element> kc = new CoroutineContext.Key<CoroutineContext.Element>() {};
        CoroutineContext.Key<CoroutineContext.Element> absent = new CoroutineContext.Key<CoroutineContext.Element>() {};
        CoroutineContext.Element a = element(ka), b = element(kb), c = element(kc);
        // The context nests to the left, ((a, b), c), so get must look inside the inner pair as
        // well as at the outer element.
        CombinedContext abc = new CombinedContext(new CombinedContext(a, b), c);
        assertSame(a, abc.get(ka));
        assertNull(abc.get(absent));
        // Removing a key rebuilds the rest, and a key that is not there gives back the same
        // instance. Removing from a pair leaves the bare remaining element, not a one-element
        // CombinedContext.
        assertEquals(new CombinedContext(b, c), abc.minusKey(ka));
        assertSame(abc, abc.minusKey(absent));
        assertSame(c, new CombinedContext(a, c).minusKey(ka));
        // Equality ignores order and nesting but not membership: a reordered triple is equal,
        // while a pair of its elements is not.
        assertEquals(abc, new CombinedContext(new CombinedContext(c, a), b));
        assertNotEquals(abc, new CombinedContext(a, b));
    }

    @Test
    public void accessibilityProviderForwardsAndSpanClicks() {
        AccessibilityNodeInfoCompat node = AccessibilityNodeInfoCompat.obtain();
        // Only id 3 has a node, only input focus finds one, and only a click on id 3 succeeds, so
        // each provider call below is checked for both a hit and a miss.
        NodeProviderHelper helper = new NodeProviderHelper() {
            @Override
            public AccessibilityNodeInfoCompat createNode(int id) {
                return id == 3 ? node : null;
            }

            @Override
            public AccessibilityNodeInfoCompat findFocusNode(int focus) {
                return focus == AccessibilityNodeInfo.FOCUS_INPUT ? node : null;
            }

            @Override
            public boolean performNodeAction(int id, int action, Bundle arguments) {
                return id == 3 && action == AccessibilityNodeInfo.ACTION_CLICK;
            }
        };
        // The platform provider forwards to these overrides, returns the platform node that unwrap
        // gives, and passes misses through as null.
        AccessibilityNodeProvider provider = (AccessibilityNodeProvider) helper.provider;
        assertSame(node.unwrap(), provider.createAccessibilityNodeInfo(3));
        assertNull(provider.createAccessibilityNodeInfo(4));
        assertSame(node.unwrap(), provider.findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
        assertNull(provider.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY));
        assertTrue(provider.performAction(3, AccessibilityNodeInfo.ACTION_CLICK, null));
        assertFalse(provider.performAction(3, AccessibilityNodeInfo.ACTION_FOCUS, null));

        // Clicking the span, with no view given, performs its action on the node with span id 9 in
        // the arguments, which the Robolectric shadow records.
        new AccessibilityActionSpan(9, node, AccessibilityNodeInfo.ACTION_CLICK).onClick(null);
        Pair<Integer, Bundle> performed = shadowOf(node.unwrap()).getPerformedActionsWithArgs().get(0);
        assertEquals(AccessibilityNodeInfo.ACTION_CLICK, (int) performed.first);
        assertEquals(9, performed.second.getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID"));
    }

    @Test
    public void chipOutlineWithAndWithoutDrawable() {
        // Chip needs a MaterialComponents theme, hence the wrapper.
        Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                com.google.android.material.R.style.Theme_MaterialComponents_Light);
        Chip chip = new Chip(themed);
        chip.getChipDrawable().setBounds(0, 0, 100, 40);
        Outline outline = new Outline();
        // The preset alpha of 0.5 survives when a drawable exists. The same Outline is reused
        // below, where a chip without a drawable leaves its alpha at 0.
        outline.setAlpha(0.5f);
        new ChipOutlineProvider(chip).getOutline(chip, outline);
        assertFalse(outline.isEmpty());
        assertEquals(0.5f, outline.getAlpha(), 0f);
        Chip bare = new Chip(themed) {
            @Override
            public Drawable getChipDrawable() {
                return null;
            }
        };
        new ChipOutlineProvider(bare).getOutline(bare, outline);
        assertEquals(0f, outline.getAlpha(), 0f);
    }

    @Test
    public void instantAppCheckIsCachedPerApplicationContext() {
        Application app = RuntimeEnvironment.getApplication();
        // The first answer, false, is cached for this application context, so flagging the package
        // as instant afterwards does not change it.
        assertFalse(InstantAppChecker.isInstantApp(app));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.privateFlags |= ApplicationInfo.PRIVATE_FLAG_INSTANT;
        assertFalse(InstantAppChecker.isInstantApp(app));
        // A wrapper that is its own application context is a new cache key, so the check runs
        // again and sees the flag.
        Context otherApp = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        assertTrue(InstantAppChecker.isInstantApp(otherApp));
    }

    @Test
    public void parcelCreatorsReadLibraryWrittenFieldsAndSkipUnknownOnes() {
        Parcel parcel = Parcel.obtain();
        // A safe-parcel object with field ids 1, 9, 2 and 3. Id 9 is one the creator does not read
        // and must skip by its stored length.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, 1);
        SafeParcelWriter.writeInt(parcel, 9, 42);
        SafeParcelWriter.writeInt(parcel, 2, 7);
        Bundle bundle = new Bundle();
        bundle.putString("scope", "email");
        SafeParcelWriter.writeBundle(parcel, 3, bundle, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);
        GoogleSignInOptionsExtensionParcelable extension = new OptionsExtensionCreator().createFromParcel(parcel);
        assertEquals(7, extension.getType());
        // The creator consumed the whole object, unknown field included, so the position ends at
        // the end of the data.
        assertEquals(parcel.dataSize(), parcel.dataPosition());

        Parcel zaaParcel = Parcel.obtain();
        // A round trip: the wrapped converter is written, read back by the creator, and must come
        // out as a StringToIntConverter again.
        zaa.zaa(new StringToIntConverter().add("one", 1)).writeToParcel(zaaParcel, 0);
        zaaParcel.setDataPosition(0);
        assertTrue(new ZaaParcelCreator().createFromParcel(zaaParcel).zab() instanceof StringToIntConverter);
    }

    /**
     * Builds a Job on an unconnected socket whose close records it, so the test can see which
     * sockets closed and in what order.
     */
    private static Job job(List<Socket> closed, long idleAtNanos) {
        Job job = new Job(new Socket() {
            @Override
            public synchronized void close() throws IOException {
                closed.add(this);
                super.close();
            }
        });
        job.idleAtNanos = idleAtNanos;
        return job;
    }

    @Test(timeout = 10000)
    public void poolCleanupEvictsLongestIdleFirstAndStopsWhenEmpty() {
        List<Socket> closed = new ArrayList<>();
        JobQueue queue = new JobQueue(5, TimeUnit.MILLISECONDS.toNanos(100));
        long now = System.nanoTime();
        // recent went idle now and stale ten seconds ago, far beyond the 100 ms given to the
        // queue. released starts with one allocation whose referent is already null.
        Job recent = job(closed, now);
        Job stale = job(closed, now - TimeUnit.SECONDS.toNanos(10));
        Job released = job(closed, 0L);
        released.allocations.add(new WeakReference<>(null));
        queue.jobs.add(recent);
        queue.jobs.add(stale);
        queue.jobs.add(released);
        // Set as it is while a cleanup is scheduled; the run must clear it once the queue is
        // empty.
        queue.cleanupRunning = true;
        // run works on this thread until no jobs remain. The assertions require all three sockets
        // closed with stale's first, and the timeout stops a run that never empties the queue.
        new SplashTaskRunnable(queue, 1).run();
        assertEquals(3, closed.size());
        assertSame(stale.socket, closed.get(0));
        assertTrue(queue.jobs.isEmpty());
        assertFalse(queue.cleanupRunning);
    }
}
