/*
 * Edits the single observing session held in observingSession, which the caller must set before
 * the view is created because onCreateView reads it at once. Name and comment edits only set a
 * flag, and onPause copies both fields into the session and persists it. Time edits run through a
 * dialog: onClick seeds editingJD from the chosen endpoint, each date or time picker change
 * recomputes editingJD, and dismissing the dialog passes it to jdChanged, which keeps start no
 * later than end. Site changes and deletion are saved straight away.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.norvelin.skysafari.scparse.ObservingSession;
import com.norvelin.skysafari.scparse.ObservingSessionArrayMgr;
import com.norvelin.skysafari.scparse.ObservingSite;

public class ObservingSessionFragment extends CustomTitleFragment implements View.OnClickListener,
		TextWatcher, TimePicker.OnTimeChangedListener, DatePicker.OnDateChangedListener,
		ObservingSitePickedListener {

	private EditText nameText, commentsText;
	private Button startTimeBtn;
	private Button endTimeBtn;
	private Button observingSiteBtn;
	private Button clearObservingSiteBtn;
	private Button deleteSessionBtn;
	private DatePicker datePicker;
	private TimePicker timePicker;

	/**
	 * Set by afterTextChanged for either text field and read in onPause to decide whether name and
	 * comments are written back.
	 */
	private boolean textHasChanged;
	private boolean timesHaveChanged;

	ObservingSession observingSession;

	/**
	 * Chosen in onClick before the dialog opens and read by jdChanged on dismiss to decide which
	 * endpoint the edited value replaces.
	 */
	private boolean doingStart;
	/**
	 * Working Julian date for the open dialog; rebuilt by every picker change and applied only
	 * when the dialog is dismissed.
	 */
	private double editingJD;

	@Override
	public void afterTextChanged(Editable s) {
		textHasChanged = true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void deleteSession() {
		// The activity indicator is cleared in both outcomes; on success the fragment pops itself,
		// on failure it alerts with the localized Parse error.
		ObservingSessionArrayMgr arrayMgr = ObservingSessionArrayMgr.getArrayMgrForUser(null);
		SkySafariActivity.currentInstance.showActivity(true);
		arrayMgr.removeLoadedObject(observingSession, new DeleteCallback() {
			@Override
			public void done(ParseException e) {
				SkySafariActivity.currentInstance.showActivity(false);
				if (e==null) {
					// Pop this fragment, since its session no longer exists
					CommonFragment.popFragment();
				} else {
					Activity activity = getActivity();
					String title = getString(R.string.sessionFrag_deleteSession);
					String msg = getString(R.string.sessionFrag_deleteSessionFailed) + "\n\n" + e.getLocalizedMessage();
					Utility.showAlert(activity, title, msg, null);
				}
			}
		});
	}
	
	/**
	 * Keeps the range ordered by dragging the other endpoint along. Example: start 2460000.5, end
	 * 2460000.7, new start 2460001.0 gives start = end = 2460001.0, a zero-length session.
	 */
	private void jdChanged(double jd) {
		if (doingStart) {
			observingSession.setStartJD(jd);
			// If the new start is later than the end, move the end as well
			if (observingSession.getEndJD() < jd) {
				observingSession.setEndJD(jd);
			}
		} else {
			observingSession.setEndJD(jd);
			// If the new end is earlier than the start, move the start as well
			if (observingSession.getStartJD() > jd) {
				observingSession.setStartJD(jd);
			}
		}
		updateStartEndTimes();
		// Times are only persisted later, in onPause, when this flag is set.
		timesHaveChanged = true;
	}

	@Override
	public void observingSitePicked(ObservingSite site) {
		observingSession.setSite(site);
		// Unlike the text fields, the site is persisted immediately rather than waiting for
		// onPause.
		observingSession.persistForUserData(null);
		updateObservingSite();
	}

	@Override
	public void onClick(View v) {
		if (v == startTimeBtn || v == endTimeBtn) {
			// Start off by creating a dialog with a date picker and a time
			// picker.
			Dialog dialog = new Dialog(getActivity(), R.style.PickerDialog);
			dialog.setContentView(R.layout.date_time_dialog);
			timePicker = (TimePicker) dialog.findViewById(R.id.timeDatePicker_timePicker);
			datePicker = (DatePicker) dialog.findViewById(R.id.timeDatePicker_datePicker);

			double jd = 0.0;

			if (v == startTimeBtn) {
				jd = observingSession.getStartJD();
				dialog.setTitle(R.string.observingSession_pickStartingTime);
				doingStart = true;
			} else if (v == endTimeBtn) {
				jd = observingSession.getEndJD();
				dialog.setTitle(R.string.observingSession_pickEndingTime);
				doingStart = false;
			}
			// Converts the JD to a local date and time for the session's site; DatePicker months
			// are zero-based, so March (month 3) is passed as 2.
			DateTime dt = Utility.convertJDToDateTime(jd, observingSession.getSite());
			datePicker.init((int) dt.year, dt.month - 1, (int) dt.day, this);
			timePicker.setCurrentHour(new Integer((int) dt.hour));
			timePicker.setCurrentMinute(new Integer((int) dt.minute));
			timePicker.setOnTimeChangedListener(this);

			String localFormat = SkyChart.getLocalTimeFormat();
			// The picker uses 24-hour mode unless the local time format contains the "%p" AM/PM
			// specifier.
			boolean use24Hours = !localFormat.contains("%p");
			timePicker.setIs24HourView(use24Hours);

			// Modifications to the JD go into this internal var.
			editingJD = jd;

			// Apply the edited JD when the dialog is dismissed.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Every dismissal applies the edited value; the dialog offers no separate
					// cancel path.
					jdChanged(editingJD);
				}
			});
			dialog.show();
			// The flag is raised only for the duration of colorizeDialog and lowered right after,
			// so later colorize calls are unaffected.
			Utility.dontColorizeEditText = true;
			Utility.colorizeDialog(dialog);
			Utility.dontColorizeEditText = false;
			// Move the initial focus to the dialog's container.
			View view = dialog.findViewById(R.id.timeDatePicker);
			view.requestFocus();
		} else if (v == deleteSessionBtn) {
			deleteSession();
		} else if (v == clearObservingSiteBtn) {
			observingSession.setSite(null);
			observingSession.persistForUserData(null);
			updateObservingSite();
		} else if (v == observingSiteBtn) {
			SettingsLocationsFragment frag = new SettingsLocationsFragment();
			// The locations fragment reports the chosen site back through observingSitePicked on
			// this fragment.
			frag.locationGroup = 0;
			frag.observingSitePickedListener = this;
			CommonFragment.addFragment(frag, R.id.mainContentView);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.session, container, false);
		String title = observingSession.getName();
		installCustomTitle(title);
		nameText = (EditText) mainView.findViewById(R.id.session_nameText);
		startTimeBtn = (Button) mainView.findViewById(R.id.session_startTimeButton);
		endTimeBtn = (Button) mainView.findViewById(R.id.session_endTimeButton);
		observingSiteBtn = (Button) mainView.findViewById(R.id.session_siteButton);
		clearObservingSiteBtn = (Button) mainView
				.findViewById(R.id.session_clearObservingSiteButton);
		deleteSessionBtn = (Button) mainView.findViewById(R.id.session_deleteSessionBtn);
		commentsText = (EditText) mainView.findViewById(R.id.session_commentsText);

		// Text is filled in before the text listeners are added, so the initial population does
		// not mark the text as changed.
		nameText.setText(observingSession.getName());
		commentsText.setText(observingSession.getComments());
		updateObservingSite();
		updateStartEndTimes();

		// Set up listeners relating to text change
		nameText.addTextChangedListener(this);
		commentsText.addTextChangedListener(this);

		startTimeBtn.setOnClickListener(this);
		endTimeBtn.setOnClickListener(this);
		deleteSessionBtn.setOnClickListener(this);
		observingSiteBtn.setOnClickListener(this);
		clearObservingSiteBtn.setOnClickListener(this);
		
		Utility.colorize(mainView.getRootView(), true, false);
		return mainView;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// The time-zone offset is looked up for the JD before this change; the new JD combines the
		// picked date with the time picker's current hour and minute, zero seconds, and converts
		// the zero-based month back to 1-12.
		double tz = Utility.getAdjustedTimeZone(editingJD, observingSession.getSite());
		editingJD = AstroLib.AADateTimeToJD(year, (short) (monthOfYear + 1), dayOfMonth,
				(short) timePicker.getCurrentHour().intValue(),
				(short) timePicker.getCurrentMinute().intValue(), 0.0, tz);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Name and comments are both written whenever either field changed.
		if (textHasChanged) {
			observingSession.setName(nameText.getText().toString());
			observingSession.setComments(commentsText.getText().toString());
			observingSession.persistForUserData(null);
		}
		// When both flags are set the session is persisted twice in one pause.
		if (timesHaveChanged) {
			observingSession.persistForUserData(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Mirrors onDateChanged: the picked hour and minute are combined with the date picker's
		// current date, month shifted from zero-based to 1-12.
		double tz = Utility.getAdjustedTimeZone(editingJD, observingSession.getSite());
		editingJD = AstroLib.AADateTimeToJD(datePicker.getYear(),
				(short) (datePicker.getMonth() + 1), datePicker.getDayOfMonth(),
				(short) hourOfDay, (short) minute, 0.0, tz);
	}

	private void updateObservingSite() {
		// Shows the site's name, or a placeholder string when the session has no site.
		if (observingSession.getSite()!=null) {
			observingSiteBtn.setText(observingSession.getSite().getName());
		} else {
			observingSiteBtn.setText(R.string.observingSession_siteUndefined);
		}
	}

	private void updateStartEndTimes() {
		// Both endpoints are formatted in the local time of the session's site.
		startTimeBtn.setText(Utility.formatLocalDateTime(observingSession.getStartJD(), observingSession.getSite()));
		endTimeBtn.setText(Utility.formatLocalDateTime(observingSession.getEndJD(), observingSession.getSite()));
	}
}
