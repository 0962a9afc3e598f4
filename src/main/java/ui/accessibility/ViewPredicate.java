/*
 * Declares a single-method view test plus an abstract PredicateBase whose package-private
 * constructor limits direct subclasses to this package; seven empty final subclasses extend it and
 * add no members.
 */
package ui.accessibility;

import android.view.View;

public interface ViewPredicate {
    boolean matches(View view);

    public abstract class PredicateBase {
        PredicateBase() {
        }
    }

    public final class PredicateVariantB extends PredicateBase {
    }

    public final class PredicateVariantC extends PredicateBase {
    }

    public final class PredicateVariantD extends PredicateBase {
    }

    public final class PredicateVariantE extends PredicateBase {
    }

    public final class PredicateVariantF extends PredicateBase {
    }

    public final class PredicateVariantG extends PredicateBase {
    }

    public final class PredicateVariantH extends PredicateBase {
    }
}
