/*
 * Client-only interaction for an ATI task, built from the task plus a name suffix, a Nature and an
 * optional interaction class id. Construction fixes a random id, the start time and one empty
 * IxData with sequence number 1. The ATI id is attached afterwards, only once, through setAtiId.
 * From then on getAtiIfAny resolves that id through the Enclosure on every call. getHrState,
 * ForInput's dismissibility and ForError's message all depend on that lookup.
 */
package com.raltelin.up.ua.common.app.ixn;

import com.raltelin.up.ua.common.interaction.UaIxn;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.interaction.data.FieldValueMap;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.invocation.UaTaskMap;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.request.ati.UaAti;
import com.raltelin.util.encode.Base64;
import com.raltelin.util.j2me.J2meLogger;

public abstract class UaOnlyIxn
	implements UaIxn
{
	/**
	 * Resolves an ATI id to its current ATI; a null result is read as not submitted by getHrState
	 * and as a generic failure by getErrorMessage.
	 */
	public interface	Enclosure
	{
		public UaAti	getAtiIfAny	( String atiId );
	}

	/**
	 * Generated ids are this prefix followed by the Base64 form of 8 random bytes.
	 */
	private static final String		ID_PREFIX				= "proto-";
	private static final int		DATA_SEQ_NUM			= 1;

	private static final String		NAME_SUFFIX__INPUT		= "Input";
	private static final String		NAME_SUFFIX__Error		= "Error";

	private final long				startTime;
	private final String			ixnId;
	private final UaTaskMap.Task	task;
	/**
	 * Null means the interaction owns its frames; otherwise it is the class id returned by
	 * getInteractionClassId.
	 */
	private final String			ixnClassIdIfNotOwnsFrames;
	private final IxData			ixData;
	private final Enclosure			enclosure;
	private final String			nameSuffix;
	private final Nature			nature;
	private final J2meLogger		log;

	/**
	 * Null until setAtiId first succeeds; never changes after that.
	 */
	private String					atiIdIfSet;
	/**
	 * Negative means never viewed; setIxViewed replaces it with the current clock time.
	 */
	private long					lastViewedTime	= -1L;

	public UaOnlyIxn(UaTaskMap.Task task, String nameSuffix, Nature nature,
			String ixnClassIdIfNotOwnsFrames, Enclosure enclosure,
			J2meLogger log)
	{
		// nameSuffix, nature and the class id are not checked and may be null.
		if ( task == null || log == null || enclosure == null )
			throw new IllegalArgumentException();
		if ( !task.getIsAti() )
			throw new IllegalArgumentException("Not an ATI task.");

		this.task = task;
		this.enclosure = enclosure;
		this.log = log;
		this.nameSuffix = nameSuffix;
		this.nature = nature;
		this.ixnClassIdIfNotOwnsFrames = ixnClassIdIfNotOwnsFrames;

		// One clock reading serves as both the data timestamp and the start time, so the two
		// always match.
		long curTime = System.currentTimeMillis();
		this.ixData = new IxData(DATA_SEQ_NUM, curTime,
				new FieldValueMap(DATA_SEQ_NUM), null);
		this.startTime = curTime;
		this.ixnId = createId();
	}

	void setAtiId(String atiId)
	{
		// The first id wins; any later call, even with the same id, only logs a warning.
		if ( atiIdIfSet != null )
		{
			log.warn(new StringBuffer("ATI ID already set to (").append(
					atiIdIfSet).append(").").toString());
		}
		else
			atiIdIfSet = atiId;
	}

	public String getAtiIdIfSet()
	{
		return atiIdIfSet;
	}

	public String getId()
	{
		return ixnId;
	}

	public String getName()
	{
		// A null label becomes the text "null"; a task labelled Order in ForInput gives "Order
		// Input".
		return new StringBuffer(String.valueOf(task.getLabel())).append(" ")
				.append(nameSuffix).toString();
	}

	public IxData getIxData()
	{
		return ixData;
	}

	public String getTaskIdIfAny()
	{
		return task.getId();
	}

	public boolean getIsSelectable()
	{
		return true;
	}

	public boolean getIxOwnsFrames()
	{
		// ForError always passes null here, so it owns its frames; ForInput depends on the task's
		// input class id.
		return ixnClassIdIfNotOwnsFrames == null;
	}

	public String getInteractionClassId()
	{
		return ixnClassIdIfNotOwnsFrames;
	}

	public String getCurrentModeIfAny()
	{
		return null;
	}

	public FieldPathParams getModeContextParamsIfAny()
	{
		return null;
	}

	public long getLastViewTime()
	{
		return lastViewedTime;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public boolean isCurrentStateNotYetSeen()
	{
		return lastViewedTime < 0;
	}

	public String getIconIdIfAny()
	{
		return null;
	}

	public void setIxViewed()
	{
		lastViewedTime = System.currentTimeMillis();
	}

	public Nature getNature()
	{
		return nature;
	}

	public abstract boolean getIsDismissible();

	public abstract boolean getAllowsSubmitOrCancel();

	public String getHrState()
	{
		UaAti ati = getAtiIfAny();
		return ati == null ? "Not submitted" : UaAti.Util
				.getHrStateName(ati);
	}

	public boolean equals(Object o)
	{
		// Identity rests only on the random id, matching hashCode, so two objects built for the
		// same task are never equal.
		return !(o instanceof UaOnlyIxn) ? false : ((UaOnlyIxn) o).ixnId
				.equals(ixnId);
	}

	public int hashCode()
	{
		return ixnId.hashCode();
	}

	protected UaAti getAtiIfAny()
	{
		return atiIdIfSet == null ? null : enclosure
				.getAtiIfAny(atiIdIfSet);
	}

	/*
	 * Private.
	 */

	private static final String createId()
	{
		byte[] randomBytes = new byte[8];
		// The platform device fills the buffer, so the ids' randomness depends on that device
		// source.
		Platform.getInstance().getDevice().getRandomBytes(randomBytes);
		return new StringBuffer(ID_PREFIX).append(
				Base64.encodeBytes(randomBytes, false)).toString();
	}

	/*
	 * Derived classes.
	 */

	public static final class ForInput
		extends UaOnlyIxn
	{
		public ForInput(UaTaskMap.Task task, Enclosure enclosure, J2meLogger log)
		{
			super(task, NAME_SUFFIX__INPUT, Nature.INPUT, task
					.getInputIxnClassIdIfAti(), enclosure, log);
		}

		public boolean
				getIsDismissible()
		{
			// Dismissible only before an ATI id is attached; submit or cancel follows the same
			// rule.
			return getAtiIdIfSet() == null;
		}

		public boolean
				getAllowsSubmitOrCancel()
		{
			return getIsDismissible();
		}
	}

	public static final class ForError
		extends UaOnlyIxn
	{
		public ForError(UaTaskMap.Task task, Enclosure enclosure, J2meLogger log)
		{
			super(task, NAME_SUFFIX__Error, Nature.ERROR, null, enclosure, log);
		}

		public boolean
				getIsDismissible()
		{
			return true;
		}

		public boolean
				getAllowsSubmitOrCancel()
		{
			return true;
		}

		public String getErrorMessage()
		{
			UaAti ati = getAtiIfAny();

			String errorMsg;
			// The same default text covers three cases: no id set, the Enclosure finding no ATI,
			// and an ATI that is not a failure.
			if ( ati == null )
				errorMsg = "Failed to run task.";
			else
			{
				UaAti.Failed failedAti = ati.getIfFailed();
				errorMsg = failedAti == null ? "Failed to run task."
						: failedAti.getErrorMessage();
			}
			return errorMsg;
		}
	}
}
