/*
 * A clickable text span that, when clicked, asks an accessibility node to perform a stored action,
 * passing the span's id in the arguments bundle.
 */
package ui.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class AccessibilityActionSpan extends ClickableSpan {
    public final int spanId;
    public final AccessibilityNodeInfoCompat nodeInfo;
    public final int actionId;

    public AccessibilityActionSpan(int i, AccessibilityNodeInfoCompat nodeInfo, int i2) {
        this.spanId = i;
        this.nodeInfo = nodeInfo;
        this.actionId = i2;
    }

    @Override
    public final void onClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        AccessibilityNodeInfoCompat nodeInfo = this.nodeInfo;
        // unwrap gives the platform AccessibilityNodeInfo, on which the action runs with that
        // bundle.
        nodeInfo.unwrap().performAction(this.actionId, bundle);
    }
}
