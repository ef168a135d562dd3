/*
 * Describes an interaction as the UA reads it: identity, name, icon, state text, timing, mode and
 * data, plus a nature of input, output or error. Nested helpers order interactions by start time,
 * compare ids while tolerating null, and offer Interaction-specific lookups that fall back for
 * other implementations.
 */
package com.raltelin.up.ua.common.interaction;

import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.util.j2me.J2meComparator;

/**
 * An interaction as seen by the UA.
 */
public interface UaIxn {

    /**
     * Sorts newest start time first: for start times 100 and 200, compare returns 1, placing the
     * 200 one ahead. Pairs that are not both UaIxn compare as equal rather than throwing.
     */
    public final class IxTimeComparator implements J2meComparator {

        public int compare(final Object obj1, final Object obj2) {
            int i;
            if (obj1 instanceof UaIxn && obj2 instanceof UaIxn) {
                final UaIxn ix1 = (UaIxn)obj1;
                final UaIxn ix2 = (UaIxn)obj2;
                final long t1 = ix1.getStartTime();
                final long t2 = ix2.getStartTime();
                i = t1 < t2 ? 1 : (t1 > t2 ? -1 : 0);
            } else {
                i = 0;
            }
            return i;
        }

    }

    /**
     * Closed set of three instances; the private constructor stops others being made, and equality
     * and hash code use only the numeric id, so the description plays no part.
     */
    public final class Nature {

        public static final Nature INPUT = new Nature(1, "Input");

        public static final Nature OUTPUT = new Nature(2, "Output");

        public static final Nature ERROR = new Nature(3, "Error");

        private final int id;

        private final String hrDesc;

        private Nature(final int id, final String hrDesc) {
            if (hrDesc == null) {
                throw new IllegalArgumentException();
            } else {
                this.id = id;
                this.hrDesc = hrDesc;
                return;
            }
        }

        public String getHrDesc() {
            return hrDesc;
        }

        public boolean equals(final Object obj) {
            return (obj instanceof Nature) && ((Nature)obj).id == id;
        }

        public int hashCode() {
            return id;
        }

    }

    public final class Util {

        /**
         * False when either is null; true for the same object; otherwise the decision passes to
         * ObjectUtil.refEquals on the two ids.
         */
        public static boolean haveSameId(final UaIxn ix1, final UaIxn ix2) {
            return ix1 != null && ix2 != null && (ix1 == ix2 || ObjectUtil.refEquals(ix1.getId(), ix2.getId()));
        }

        /**
         * Implementations other than Interaction give null here and false from getIsReportIxn.
         */
        public static String getInvocationIdIfAny(final UaIxn ixn) {
            return ixn instanceof Interaction ? ((Interaction)ixn).getInvocationId() : null;
        }

        public static boolean getIsReportIxn(final UaIxn ixn) {
            return (ixn instanceof Interaction) && ((Interaction)ixn).getIsReportIxn();
        }

        /**
         * ix and its nature must be non-null.
         */
        public static boolean isInput(final UaIxn ix) {
            return ix.getNature().equals(UaIxn.Nature.INPUT);
        }
    }

    public abstract boolean getAllowsSubmitOrCancel();

    public abstract String getCurrentModeIfAny();

    public abstract String getHrState();

    public abstract String getIconIdIfAny();

    public abstract String getId();

    public abstract String getInteractionClassId();

    /**
     * Can the interaction be dismissed.
     *
     * @return true if the interaction may be dismissed
     */
    public abstract boolean getIsDismissible();

    public abstract boolean getIsSelectable();

    public abstract IxData getIxData();

    public abstract boolean getIxOwnsFrames();

    public abstract long getLastViewTime();

    public abstract FieldPathParams getModeContextParamsIfAny();

    public abstract String getName();

    public abstract Nature getNature();

    public abstract long getStartTime();

    /**
     * Gets the ID of the task associated with this interaction, if any
     *
     * @return the task id of the task
     */
    public abstract String getTaskIdIfAny();

    public abstract boolean isCurrentStateNotYetSeen();

    public abstract void setIxViewed();
}
