/*
 * Keys an interaction either by task id plus interaction class, or by report id. Factory picks the
 * variant from the interaction's report flag. Each variant defines equals and hashCode so keys can
 * be compared and used in hashed lookups. getProperties renders the key as attribute text.
 */
package com.raltelin.up.ua.common.app;

import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.util.ObjectUtil;

public interface InteractionKey {
	
	final class ForTask implements InteractionKey {

        private final String taskId, interactionClassIfAny;

        public ForTask(final String taskId, final String interactionClass) {
            this.taskId = taskId;
            this.interactionClassIfAny = interactionClass;
        }
        
		@Override
		public int hashCode() {
			// The task id hash is XORed with the class hash, and a null class counts as 0; a null
			// task id throws a NullPointerException here.
			int out = this.taskId.hashCode();
			out ^= (null != this.interactionClassIfAny) ? this.interactionClassIfAny.hashCode() : 0;
			return out;
		}
		
        @Override
        public boolean equals(final Object o) {
            final boolean out;
            if (!(o instanceof InteractionKey.ForTask)) {
                out = false;
            } else {
                final ForTask other = (ForTask) o;
                // Both fields must match under ObjectUtil.refEquals, and a ForReport is never
                // equal to a ForTask.
                out = ObjectUtil.refEquals(this.taskId, other.taskId)
                        && ObjectUtil.refEquals(this.interactionClassIfAny, other.interactionClassIfAny);
            }
            return out;
        }

		public String getProperties() {
			// Renders the attributes with isForReport set to false; a null class is printed as the
			// text null.
			return "ixnId=\"" + taskId + "\" isForReport=\"" + Boolean.FALSE + "\" ixnClassId" + "=\"" + interactionClassIfAny + "\" ";
		}

	}
	
	final class ForReport implements InteractionKey {
		
        private final String reportId;

        public ForReport(final String reportId) {
            this.reportId = reportId;
        }

		@Override
		public int hashCode() {
			return this.reportId.hashCode();
		}
		@Override
		public boolean equals(final Object o) {
            final boolean out;
            if (!(o instanceof InteractionKey.ForReport)) {
                out = false;
            } else {
                final ForReport other = (ForReport) o;
                out = this.reportId.equals(other.reportId);
            }
            return out;
		}

		public String getProperties() {
			return "ixnId=\"" + reportId + "\" isForReport=\"" + Boolean.TRUE + "\" ";
		}

	}

	final class Factory {

		public static InteractionKey fromInteraction(final Interaction ixn) {
			// Report interactions are keyed by their own id; every other interaction is keyed by
			// its task id and interaction class.
			return (ixn.getIsReportIxn()) ? new ForReport(ixn.getId()) : new ForTask(ixn.getTaskIdIfAny(), ixn.getInteractionClassId());
		}
	}

	String getProperties();

}
