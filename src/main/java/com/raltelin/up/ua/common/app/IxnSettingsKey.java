/*
 * Keys per-interaction settings either by task id plus interaction class, or by report id. The
 * variant is chosen in Factory from the interaction's report flag. Both variants implement equals
 * and hashCode for use as lookup keys, expose their parts through getters, and print readable
 * forms through toString. ForTask rejects a null task id at construction, so its hashCode never
 * meets a null task id.
 */
package com.raltelin.up.ua.common.app;

import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.util.ObjectUtil;

public interface IxnSettingsKey {
	
	final class ForTask implements IxnSettingsKey {

        private final String taskId, interactionClassIfAny;

        public ForTask(final String taskId, final String interactionClassIdIfAny) {
        	// A null task id fails at once with IllegalArgumentException rather than later, inside
        	// hashCode or equals.
        	if (null == taskId) {
        		throw new IllegalArgumentException(); // Prog err -- expect to exist.
        	}
            this.taskId = taskId;
            this.interactionClassIfAny = interactionClassIdIfAny;
        }
        
		@Override
		public int hashCode() {
			int out = this.taskId.hashCode();
			// A null interaction class contributes 0, so ForTask("t", null) hashes the same as the
			// task id alone.
			out ^= (null != this.interactionClassIfAny) ? this.interactionClassIfAny.hashCode() : 0;
			return out;
		}
		
        @Override
        public boolean equals(final Object o) {
            final boolean out;
            if (!(o instanceof IxnSettingsKey.ForTask)) {
                out = false;
            } else {
                final ForTask other = (ForTask) o;
                // Equal only when both fields match under ObjectUtil.refEquals; a ForReport is
                // never equal to a ForTask.
                out = ObjectUtil.refEquals(this.taskId, other.taskId)
                        && ObjectUtil.refEquals(this.interactionClassIfAny, other.interactionClassIfAny);
            }
            return out;
        }
        
        @Override
        public String toString() {
        	return "IxnSettingsKey.ForTask(" + taskId + ", " + interactionClassIfAny + ")";
        }
        
        public String getTaskId() {
        	return taskId;
        }
        
        public String getInteractionClassIfAny() {
        	return interactionClassIfAny;
        }

	}
	
	final class ForReport implements IxnSettingsKey {
		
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
            if (!(o instanceof IxnSettingsKey.ForReport)) {
                out = false;
            } else {
                final ForReport other = (ForReport) o;
                // Report keys compare their ids with String.equals.
                out = this.reportId.equals(other.reportId);
            }
            return out;
		}
		
		@Override
		public String toString() {
			return "IxnSettingsKey.ForReport(" + reportId + ")";
		}
		
		public String getId() {
			return reportId;
		}

	}

	final class Factory {

		public static IxnSettingsKey fromInteraction(final Interaction ixn) {
			// A non-report interaction that has no task id makes the ForTask constructor throw
			// IllegalArgumentException.
			return (ixn.getIsReportIxn()) ? new ForReport(ixn.getId()) : new ForTask(ixn.getTaskIdIfAny(), ixn.getInteractionClassId());
		}
	}

}
