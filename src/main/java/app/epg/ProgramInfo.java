/*
 * Models a guide programme whose reported start reaches back by a stored duration: getStartTime
 * returns start minus duration, while getEndTime returns the stored end. Placeholders start three
 * hours after the ProgramSchedule.startOfDay value of the current time, end one day later and
 * reach back ten days or the playlist's catch-up days. Calling setStart clears the reach-back.
 */
package app.epg;

import android.content.Context;
import android.text.format.DateUtils;

import epg.core.data.model.Program;

import free.shams.tv.R;

import lib.iptv.core.playlist.PlaylistParams;

public class ProgramInfo extends Program {

	private final String title;
	private long start;
	private long duration;
	private long end;

	public ProgramInfo(String title, long start, long end, long duration) {
		// The base class receives the raw start, but getStartTime below is overridden to report
		// the offset start instead.
		super(start, end, title, -1);
		this.title = title;
		this.start = start;
		this.end = end;
		this.duration = duration;
	}
	
	public static ProgramInfo createPlaceholder(Context context) {
		// 10800000 ms = three hours
		long start = ProgramSchedule.startOfDay(System.currentTimeMillis()) + 10800000L;
		// With the default ten days, getStartTime reports a time ten days before the placeholder's
		// start.
		return new ProgramInfo(context.getString(R.string.program_no_title), start, start + DateUtils.DAY_IN_MILLIS, 10L * DateUtils.DAY_IN_MILLIS);
	}

	/**
	 * The placeholder of a catch-up without a guide programme, reaching back the playlist's
	 * catch-up days.
	 */
	public static ProgramInfo createPlaceholder(Context context, PlaylistParams params) {
		return createPlaceholder(context).setDurationFromSettings(params);
	}

	public long getEnd() {
		return end;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public long getStartTime() {
		return getOffsetStart();
	}

	@Override
	public long getEndTime() {
		return end;
	}

	/**
	 * For example, a start of S with a duration of 2 days gives S minus 172800000 ms. After
	 * setStart the duration is 0, so this equals start.
	 */
	public long getOffsetStart() {
		return start - duration;
	}
	
	public ProgramInfo setStart(long start) {
		this.start = start;
		duration = 0;
		// The end is rebuilt with the same rule createPlaceholder uses: three hours after
		// startOfDay(start), plus one day.
		end = ProgramSchedule.startOfDay(start) + 10800000L + DateUtils.DAY_IN_MILLIS;
		return this;
	}

	ProgramInfo setDurationFromSettings(PlaylistParams params) {
		int day_duration = 10;
		if (params != null && params.getDays() > 0)
			day_duration =  params.getDays();
		// A null playlist, or zero or negative days, keeps ten days.
		duration = DateUtils.DAY_IN_MILLIS * (day_duration > 0 ? day_duration : 10);
		return this;
	}
}
