/*
 * Bridges a platform AccessibilityNodeProvider to overridable hooks. The default constructor
 * builds a FocusNodeProvider that forwards node creation, focus lookup and actions to this
 * object's createNode, findFocusNode and performNodeAction. The base hooks return null or false,
 * so a subclass must override them for any node to appear. The second constructor stores any given
 * object as the provider instead.
 */
package ui.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.List;
import java.util.Objects;

public class NodeProviderHelper {
    /**
     * Typed as Object so the second constructor can store any value; with the default constructor
     * it holds a FocusNodeProvider.
     */
    public final Object provider;

    public AccessibilityNodeInfoCompat createNode(int i) {
        return null;
    }

    public AccessibilityNodeInfoCompat findFocusNode(int i) {
        return null;
    }

    public boolean performNodeAction(int virtualViewId, int action, Bundle arguments) {
        return false;
    }

    public static final class FocusNodeProvider extends NodeProviderAdapter {
        public FocusNodeProvider(NodeProviderHelper accessibilityNodeProviderHelper) {
            super(accessibilityNodeProviderHelper);
        }

        @Override
        public final AccessibilityNodeInfo findFocus(int i) {
            AccessibilityNodeInfoCompat findFocusNode;
            NodeProviderHelper accessibilityNodeProviderHelper = this.owner;
            int virtualViewId = i;
            findFocusNode = accessibilityNodeProviderHelper.findFocusNode(virtualViewId);
            // A null node from the hook becomes a null platform result, meaning no focused virtual
            // view is reported.
            if (findFocusNode == null) {
                return null;
            }
            return findFocusNode.unwrap();
        }
    }

    public NodeProviderHelper() {
        this.provider = new FocusNodeProvider(this);
    }

    public NodeProviderHelper(Object obj) {
        this.provider = obj;
    }

    public static class NodeProviderAdapter extends AccessibilityNodeProvider {
        public final NodeProviderHelper owner;

        public NodeProviderAdapter(NodeProviderHelper accessibilityNodeProviderHelper) {
            this.owner = accessibilityNodeProviderHelper;
        }

        @Override
        public final AccessibilityNodeInfo createAccessibilityNodeInfo(int i) {
            AccessibilityNodeInfoCompat nodeInfoHolder;
            NodeProviderHelper accessibilityNodeProviderHelper = this.owner;
            nodeInfoHolder = accessibilityNodeProviderHelper.createNode(i);
            // A null node from createNode is passed on as null rather than unwrapped.
            if (nodeInfoHolder == null) {
                return null;
            }
            return nodeInfoHolder.unwrap();
        }

        @Override
        public final List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String str, int i) {
            // Text search always returns null after checking that the owner is set.
            Objects.requireNonNull(this.owner);
            return null;
        }

        @Override
        public final boolean performAction(int i, int i2, Bundle bundle) {
            NodeProviderHelper accessibilityNodeProviderHelper = this.owner;
            // Returns the hook's result directly; the base hook returns false for every view and
            // action.
            return accessibilityNodeProviderHelper.performNodeAction(i, i2, bundle);
        }
    }
}
