/*
 * Edits one sky-object observation: its start and end times, session, observing list, seeing
 * rating, limiting magnitude, sky quality, comments and attached equipment, and can delete it.
 * onCreateView needs currentObservation already set; it binds every widget to this instance and
 * fills the widgets from the observation. Most edits write straight into the observation and set
 * needsSave, and onPause then parses any pending conditions text, copies the comments and
 * persists. Times are edited in a dialog that builds a Julian date in editingJD, which jdChanged
 * commits when the dialog is dismissed. Session, list and equipment pickers are pushed as
 * fragments and report back through the delegate callbacks below.
 */
package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.norvelin.skysafari.scparse.Equipment;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.ObservingSession;
import com.norvelin.skysafari.scparse.ObservingSite;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.SkyObjectObservationArrayMgr;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * One instance serves as the listener for all its widgets, dialogs, popup menu and picker
 * fragments, and onClick tells the sources apart by comparing the clicked view.
 */
public class ObservationFragment extends CustomTitleFragment implements View.OnClickListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener, 
   View.OnFocusChangeListener, TextWatcher, AdapterView.OnItemSelectedListener, PopupMenu.OnMenuItemClickListener, 
   SessionPickerDelegate, EquipmentPickerListener, ObservingListPickedListener, AdapterView.OnItemClickListener 
{
   /**
    * Widgets of the date-time dialog now open; each open of the dialog rebinds them, and
    * onDateChanged and onTimeChanged read one picker when the other fires.
    */
   private TimePicker timePicker;
   private DatePicker datePicker;

   /* constant for selecting equipment */
   private static int PICK_EQUIP_REQUEST = 1;     

   private static final int DATE_DIALOG_ID = 0;
   private static final int TIME_DIALOG_ID = 1;

   //notification constants
   public static final int NOTIFY_OBJECT_DELETED = 1;
   public static final String OBJECT_DELETED = "ObjectDeleted";

   private static int LIMITING_MAG_MIN = 2;
   private static int LIMITING_MAG_MAX = 8;
   private static int SKY_QUALITY_MIN = 16;
   private static int SKY_QUALITY_MAX = 23;
   private static int SEEK_BAR_MAX = 10000;

   //the startAtBtn or the endAtBtn?
   private boolean doingStart;
   /**
    * Seeded with the begin or end JD when the dialog opens and recomputed on every picker change;
    * it is applied to the observation only when the dialog is dismissed.
    */
   private double editingJD;   //hold the JulianDate
   
   /**
    * Package-visible and must be assigned before onCreateView, which dereferences it at once.
    */
   SkyObjectObservation currentObservation;
   private Settings settings;
   private SkyObjectID skyObjectID;
   /**
    * True while code fills text fields itself, so afterTextChanged skips those changes and doesn't
    * mark the observation dirty.
    */
   private boolean settingText;
   /**
    * Set when a focused conditions field is edited; parseConditionText clears it after running on
    * focus loss or in onPause.
    */
   private boolean conditionsTextChanged;
   /**
    * Flattened rows for the equipment list, built by refreshEquipment in a fixed order; the
    * adapter also draws String headings and View rows if any are present.
    */
   private ArrayList equipmentArray = new ArrayList();
   /**
    * -1 means no equipment row is selected; this value disables the remove button.
    */
   private int selectedPosition = -1;
   /**
    * Set by every user edit; onPause persists only when it is true, and a successful delete clears
    * it so the removed observation isn't saved again.
    */
   private boolean needsSave;
   /**
    * Read in onPause, which refreshes the highlighted list if this observation's list is the
    * highlighted one and then clears the flag.
    */
   private boolean needsHighlight;
   /**
    * Set before onCreateView to hide the delete-observation button.
    */
   boolean hideDeleteBtn;

   private Button startAtBtn;
   private Button endAtBtn;
   private Button sessionBtn;
   private Button sessionClearBtn;
   private Button observingListBtn;
   private Button observingListClearBtn;
   private Button seeingBtn;
   private Button nowBtn;
   private EditText commentsTF;
   private EditText limitingMagnitudeTF;
   private EditText skyQualityTF;
   private TextView limitingMagnitudeLabel;
   private TextView skyQualityLabel;
   private Button addEquipmentBtn;
   private Button removeEquipmentBtn;
   private ListView equipmentList;
   private Button showInfoBtn;
   private Button showObservationBtn;
   private Button deleteBtn;
   private ListAdapter listAdapter;
   
   private DatePickerDialog.OnDateSetListener dateSetListener;
   private TimePickerDialog.OnTimeSetListener timeSetListener;
   /**
    * This static holds a reference to the last observation loaded up.
    */
   public static SkyObjectObservation lastObservation;
   
   /**
    * Both a tap and a keyboard selection record the row, so the remove button knows which
    * equipment to drop.
    */
   @Override
   public void onItemClick( AdapterView<?> parent, View view, int position, long id ) 
   {
      selectedPosition = position;
      updateDeleteBtn();
   }

   @Override
   public void onItemSelected(AdapterView<?> parent, View v, int position, long id) 
   {
      selectedPosition = position;
      updateDeleteBtn();
   }

   /**
    * With no selection the remove button is disabled again.
    */
   @Override
   public void onNothingSelected(AdapterView<?> parent) 
   {
      selectedPosition = -1;
      updateDeleteBtn();
   }

   /**
    * Stores the observation as lastObservation, inflates the layout, titles it with the object's
    * catalog-then-common name, wires the controls, and fills them from the observation.
    */
   @Override
   public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
   {
      lastObservation = this.currentObservation;
      mainView = inflater.inflate(R.layout.observation_edit, container, false);
      installCustomTitle(getString(R.string.generic_app_editObservation));
      this.settings = SkySafariActivity.currentInstance.settings;
      this.skyObjectID = this.currentObservation.getSkyObjectHashMap().getSkyObjectID();
      
      String objName = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), this.skyObjectID, SkyObject.kObjectNameStyleCatalogThenCommon);
      setTitle(objName);
      
      //find all the UI controls and set listeners
      startAtBtn = (Button)mainView.findViewById(R.id.observationEdit_startedAtBtn);
      endAtBtn = (Button)mainView.findViewById(R.id.observationEdit_endedAtBtn);
      sessionBtn = (Button)mainView.findViewById(R.id.observationEdit_sessionBtn);
      sessionClearBtn = (Button)mainView.findViewById(R.id.observationEdit_sessionClearBtn);
      observingListBtn = (Button)mainView.findViewById(R.id.observationEdit_observingListBtn);
      observingListClearBtn = (Button)mainView.findViewById(R.id.observationEdit_observingListClearBtn);
      seeingBtn = (Button)mainView.findViewById(R.id.observationEdit_seeingBtn);
      commentsTF = (EditText)mainView.findViewById(R.id.observationEdit_commentsTF);
      limitingMagnitudeTF = (EditText)mainView.findViewById(R.id.observationEdit_limitingMagnitudeTF);
      skyQualityTF = (EditText)mainView.findViewById(R.id.observationEdit_skyQualityTF);
      limitingMagnitudeLabel = (TextView)mainView.findViewById(R.id.observationEdit_limitingMagnitudeLabel);
      skyQualityLabel = (TextView)mainView.findViewById(R.id.observationEdit_skyQualityLabel);
      addEquipmentBtn = (Button)mainView.findViewById(R.id.observationEdit_addEquipmentBtn);
      removeEquipmentBtn = (Button)mainView.findViewById(R.id.observationEdit_removeEquipmentBtn);
      equipmentList = (ListView)mainView.findViewById(R.id.observationEdit_equipmentList);
      showInfoBtn = (Button)mainView.findViewById(R.id.observationEdit_showInfoBtn);
      showObservationBtn = (Button)mainView.findViewById(R.id.observationEdit_showObservationBtn);
      deleteBtn = (Button)mainView.findViewById(R.id.observationEdit_deleteObsBtn);
      
      startAtBtn.setOnClickListener(this);
      endAtBtn.setOnClickListener(this);
      sessionBtn.setOnClickListener(this);
      sessionClearBtn.setOnClickListener(this);
      observingListBtn.setOnClickListener(this);
      observingListClearBtn.setOnClickListener(this);
      seeingBtn.setOnClickListener(this);
      addEquipmentBtn.setOnClickListener(this);
      removeEquipmentBtn.setOnClickListener(this);
      deleteBtn.setOnClickListener(this);
      showInfoBtn.setOnClickListener(this);
      showObservationBtn.setOnClickListener(this);
      limitingMagnitudeTF.setOnFocusChangeListener(this);
      limitingMagnitudeTF.addTextChangedListener(this);
      skyQualityTF.setOnFocusChangeListener(this);
      skyQualityTF.addTextChangedListener(this);
      // The adapter reads equipmentArray, which stays empty until onResume calls refreshEquipment.
      equipmentList.setAdapter(this.listAdapter = new ListAdapter());
      // Single-choice mode keeps the picked equipment row checked until clearChoices is called.
      equipmentList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      equipmentList.setOnItemSelectedListener(this);       
      equipmentList.setOnItemClickListener(this);
      equipmentList.setDivider(null);
      if (this.hideDeleteBtn)
         deleteBtn.setVisibility(View.GONE);
      
      updateDateTimeBtns();
      updateSessionBtn();
      updateObservingListBtn();
      updateSeeingBtn();
      updateDeleteBtn();
       
      updateConditionsTextFields();
      // The comments are filled under settingText and the watcher is attached only afterwards, so
      // this first fill never marks the observation for saving.
      settingText = true;
      commentsTF.setText( currentObservation.getComments() );
      settingText = false;
      commentsTF.addTextChangedListener(this);
      
      Utility.colorize(mainView, true, false);
       
      return mainView;
   }

   /**
    * Runs again when a picker fragment pops back, so the equipment rows and the session title are
    * rebuilt here; the selection is reset because old row positions may no longer match.
    */
   @Override
   public void onResume()
   {
      super.onResume();
      
      this.refreshEquipment();
      this.selectedPosition = -1;
      updateDeleteBtn();
      // sessionPicked changes only the model, so the session title is refreshed here.
      updateSessionBtn();
   }
   
   public void onPause()
   {
      super.onPause();

      // a conditions field that still has focus has not been parsed yet
      if ( conditionsTextChanged )
         parseConditionText();

      // save the comments back to the observation
      if ( needsSave ) 
      {                    
         // Comments are read from the field only at this point, not on each keystroke, so the
         // latest text is what gets stored.
         this.currentObservation.setComments( commentsTF.getText().toString() );
         this.currentObservation.persistForUserData(null);
         needsSave = false;

      }
      
      if ( needsHighlight )
      {
         ObservingList list = this.currentObservation.getObservingList();
         if ( list != null && SkySafariActivity.isListHighlighted(list.getListName()) )
         {
            SkySafariActivity.currentInstance.refreshHighlightedList();
            this.needsHighlight = false;
         }
      }
   }
   
   /**
    * Despite its name, toggles the remove-equipment button and not the delete-observation button.
    */
   private void updateDeleteBtn()
   {
      removeEquipmentBtn.setEnabled(this.selectedPosition != -1);
   }
   
   /**
    * Shared by the comments field and both conditions fields. Programmatic fills are ignored; an
    * edit in a focused conditions field flags it for parsing, and any user edit marks the
    * observation for saving.
    */
   @Override
   public void afterTextChanged(Editable s) 
   {
      if (!settingText)
      {
         if (limitingMagnitudeTF.hasFocus() || skyQualityTF.hasFocus())
            conditionsTextChanged = true;
         needsSave = true;
      }
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {}

   /**
    * Menu item ids 0 to 5 from handleSeeingBtn are stored directly as the seeing value, where 0 is
    * undefined. Returning false leaves the click unconsumed.
    */
   @Override
   public boolean onMenuItemClick(MenuItem item) 
   {
      this.needsSave = true;
      currentObservation.setSeeing(item.getItemId());
      updateSeeingBtn();
      return false;
   }

   @Override
   public void onClick(View v) 
   {
      if (v == showInfoBtn)
      {
         // Re-reads the object ID, selects it in the chart and opens its info view.
         this.skyObjectID = this.currentObservation.getSkyObjectHashMap().getSkyObjectID();
         SkyChart.setSelectedObject(this.skyObjectID);
         SkySafariActivity.currentInstance.updateSelectedObject();
         SkySafariActivity.currentInstance.showObjectInfo();
      }
      if (v == showObservationBtn)
      {
         // Moves the chart to the observation's start time, turns real time off so that time
         // holds, selects and centers the object, then calls popToFragmentNamed(null).
         SkySafariActivity.currentInstance.setJulianDate(this.currentObservation.getBeginJD());
         SkySafariActivity.currentInstance.settings.setRealTime(false);
         this.skyObjectID = this.currentObservation.getSkyObjectHashMap().getSkyObjectID();
         SkyChart.setSelectedObject(this.skyObjectID);
         SkySafariActivity.currentInstance.centerObject(this.skyObjectID, true);
         CommonFragment.popToFragmentNamed(null);
      }
      else if (v == deleteBtn)
      {
         // Runs only on the confirm button of the delete alert shown at the end of this branch.
         DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
               if (which == DialogInterface.BUTTON_POSITIVE)
               {
                  SkySafariActivity.currentInstance.showActivity(true);

                  //if the object's list is the highlighted list, the highlight has to be refreshed
                  ObservingList currentObjectsList = ObservationFragment.this.currentObservation.getObservingList();
                  // Worked out before the delete, while the observation still points at its list,
                  // and captured as final for the async callback.
                  final boolean needsRefresh = (currentObjectsList != null && SkySafariActivity.isListHighlighted(currentObjectsList.getListName()));

                  SkyObjectObservationArrayMgr observationMgr = SkyObjectObservationArrayMgr.getArrayMgrForCurrentUser();
                  // The removal runs asynchronously; the busy indicator stays up until the
                  // callback fires.
                  observationMgr.removeLoadedObject(
                        ObservationFragment.this.currentObservation,
                        new DeleteCallback() {
                           public void done(ParseException e) {
                              SkySafariActivity.currentInstance.showActivity(false);
                              // On success, refreshes the highlight if needed, clears needsSave so
                              // onPause won't re-save the deleted observation, and pops this
                              // fragment; on failure, shows the localized error beneath a fixed
                              // message.
                              if (e == null) {
                                 // refresh the highlighted list if necesssary
                                 if (needsRefresh)
                                    SkySafariActivity.currentInstance.refreshHighlightedList();

                                 // It was deleted just in case user backs up, we should stop saving comments!
                                 needsSave = false;

                                 // pop this fragment
                                 CommonFragment.popFragment();
                              } else {
                                 // tell the user about the failure
                                 String title = getString(R.string.observationEdit_deleteObservation);
                                 String message = getString(R.string.observationEdit_deleteObservationFailed)
                                       + "\n\n" + e.getLocalizedMessage();
                                 Utility.showAlert(getActivity(),
                                       title, message, null);

                              }
                           }
                        });
               }            
            }
         };
         
         String title = getString(R.string.observationEdit_deleteObservation);
         String msg = getString(R.string.observationEdit_deleteObservationMsg);
         String ok = getString(R.string.generic_app_ok);
         String cancel = getString(R.string.generic_app_cancel); 
         Utility.showAlertOKCancel(getActivity(), title, msg, ok, cancel, listener);
      }
      else if (v == startAtBtn || v == endAtBtn)
      {
         //prepapre the dialog
         double jd = 0;
         // A plain dialog that holds a date picker, a time picker and a Now button; the picker
         // fields are rebound to this dialog's widgets.
         final Dialog dialog = new Dialog(this.getActivity(), R.style.PickerDialog);

         dialog.setContentView(R.layout.date_time_dialog);
         this.timePicker = (TimePicker)dialog.findViewById(R.id.timeDatePicker_timePicker);
         this.datePicker = (DatePicker)dialog.findViewById(R.id.timeDatePicker_datePicker);
         this.nowBtn = (Button)dialog.findViewById(R.id.timeDatePicker_nowBtn);
         // The Now button is handled by this same onClick, in the nowBtn branch.
         nowBtn.setOnClickListener(this);

         // doingStart tells jdChanged which end of the interval the dialog edits.
         if (v == startAtBtn)
         {
            jd = this.currentObservation.getBeginJD();
            dialog.setTitle(R.string.observingSession_pickStartingTime);
            this.doingStart = true;
         }
         else if (v == endAtBtn)
         {
            jd = this.currentObservation.getEndJD();
            dialog.setTitle(R.string.observingSession_pickEndingTime);
            this.doingStart = false;
         }

         //setup the date & time widgets dialog box
         DateTime dt = null;
         // With a session, the time is shown in its site's local time; otherwise the one-argument
         // conversion is used.
         if (this.currentObservation.getSession() != null)
         {
            dt = Utility.convertJDToDateTime(jd, this.currentObservation.getSession().getSite());
         }
         else
            dt =Utility.convertJDToDateTime(jd);

         // DatePicker months run from 0 and DateTime months from 1, so March (3) goes in as 2;
         // passing this registers onDateChanged.
         this.datePicker.init((int)dt.year, dt.month - 1, (int)dt.day, this);
         this.timePicker.setCurrentHour(new Integer(dt.hour));
         this.timePicker.setCurrentMinute(new Integer(dt.minute));
         this.timePicker.setOnTimeChangedListener(this);

         String format = SkyChart.getLocalTimeFormat();
         // Uses the 12-hour view when the chart's local time format has an AM/PM (%p) field, and
         // 24-hour otherwise.
         this.timePicker.setIs24HourView(format.contains("%p") ? false : true);
 
         //set up for change and show it
         this.editingJD = jd;
         // Every dismissal commits editingJD, because there is no cancel path; closing the dialog
         // untouched rewrites the same JD and still marks the observation for saving.
         dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dlg) 
            {
               jdChanged(editingJD);   
            }
         });
         dialog.show();
         //fully theme it before requesting focus
         Utility.dontColorizeEditText = true;
         // Edit-text colorizing is turned off only for this call through the static flag, then
         // turned back on.
         Utility.colorizeDialog(dialog);
         Utility.dontColorizeEditText = false;
         View timeDatePicker = dialog.findViewById(R.id.timeDatePicker);
         // Focus moves to the picker container once theming is done.
         timeDatePicker.requestFocus();
      }
      else if (v == this.nowBtn)
      {     
         // Fills the pickers with the current UTC as a JD, shown in the session site's time when
         // there is a session. Updating the pickers fires their change listeners, which recompute
         // editingJD.
         double nowJD = AstroLib.AACurrentUTC();
         DateTime dt = Utility.convertJDToDateTime(nowJD);
         if (this.currentObservation.getSession() != null)
            dt = Utility.convertJDToDateTime(nowJD, this.currentObservation.getSession().getSite());
         this.datePicker.updateDate((int)dt.year, dt.month - 1, (int)dt.day);
         this.timePicker.setCurrentHour(new Integer(dt.hour));
         this.timePicker.setCurrentMinute(new Integer(dt.minute));      
      }
      else if (v == this.sessionBtn)
      {
         //Pick a session routine
         ObservingSessionsFragment osf = new ObservingSessionsFragment();
         // In picker mode with this as delegate, the chosen session comes back through
         // sessionPicked, and onResume updates the button when this fragment returns.
         osf.pickerMode = true;
         osf.sessionPickerDelegate = this;
         CommonFragment.addFragment(osf, this.containerResourceID);
         
      }
      else if (v == this.sessionClearBtn)
      {
         // Clearing the session also makes the time buttons and pickers fall back to the no-site
         // conversion.
         this.currentObservation.setSession(null);
         this.needsSave = true;
         updateSessionBtn();
      }
      else if (v == this.observingListBtn)
      {
         //Fragment to pick an observing list, let us know when picked
         ObservingListsFragment olsf = new ObservingListsFragment();
         // The list picker gets the object's hash map and also shows lists that don't contain the
         // object; observingListPicked asks before adding it to such a list.
         olsf.requiredSkyObjectDict = this.currentObservation.getSkyObjectHashMap();
         olsf.showListsWithoutObject = true;
         olsf.listPickedListener = this;
         CommonFragment.addFragment(olsf, this.containerResourceID);
      }
      else if (v == this.observingListClearBtn)
      {
         // The old list is captured before clearing so its highlight can be refreshed.
         ObservingList currentObjectsList = this.currentObservation.getObservingList();
         this.currentObservation.setObservingList(null);
         this.needsSave = true;
         updateObservingListBtn();
         if ( currentObjectsList != null && SkySafariActivity.isListHighlighted(currentObjectsList.getListName()) )
         {
            SkySafariActivity.currentInstance.refreshHighlightedList();
         }
      }
      else if (v == this.seeingBtn)
      {
         handleSeeingBtn();
      }
      else if (v == this.addEquipmentBtn)
      {
         // Drops the checked row before the picker opens.
         this.equipmentList.clearChoices();
         
         //Show the scope/equip picker dialog here and when the user picks, refresh
         ScopeEquipmentFragment sef = new ScopeEquipmentFragment();
         // equipmentPicked adds the chosen item to the observation and rebuilds the rows.
         sef.equipmentPickerListener = this;
         CommonFragment.addFragment(sef, this.containerResourceID);
      }
      else if (v == this.removeEquipmentBtn)
      {
         // Depends on selectedPosition being a valid index, which holds only while the button is
         // enabled. Equipment already marked deleted is left in place.
         Equipment equip = (Equipment)this.equipmentArray.get(this.selectedPosition);
         if (equip != null && !equip.getDeleted())
         {
            this.equipmentList.clearChoices();
            currentObservation.equipmentRemove(equip, true);
            this.refreshEquipment();
            // The adapter ignores data-set observers, so the list is redrawn through
            // Utility.reloadListView.
            Utility.reloadListView(this.equipmentList, this.listAdapter);
            this.selectedPosition = -1;
            updateDeleteBtn();
         }
      }
   }

   /**
    * Applies the edited JD to the start or the end and pushes the other bound so begin never
    * exceeds end. Example: start 2460000.5 and end 2460000.6; setting the start to 2460000.7 moves
    * the end to 2460000.7 too.
    */
   private void jdChanged(double jd)
   {
      if (this.doingStart)
      {
         this.currentObservation.setBeginJD(jd);
         double endJd = this.currentObservation.getEndJD();
         if (endJd < jd)
            this.currentObservation.setEndJD(jd);
      }
      else
      {
         this.currentObservation.setEndJD(jd);
         double startJd = this.currentObservation.getBeginJD();
         if (startJd > jd)
            this.currentObservation.setBeginJD(jd);
      }

      //update the UI
      this.updateDateTimeBtns();

      this.needsSave = true;
   }
   
   /**
    * Item ids double as seeing values, so their order must match the mapping in updateSeeingBtn;
    * in night vision the popup uses the night theme.
    */
   private void handleSeeingBtn()
   {
      //Put up menu for seeing choice
      PopupMenu popup;
      if ( SkySafariActivity.isNightVision() )
         popup = new PopupMenu(new ContextThemeWrapper(this.getActivity(),R.style.NightVisionPopupTheme),seeingBtn);
      else
         popup = new PopupMenu(this.getActivity(), seeingBtn);
      android.view.Menu menu = popup.getMenu();
      menu.add(0, 0, 0,  R.string.observationEdit_seeingUndefined );
      menu.add(0, 1, 0,  R.string.observationEdit_seeingI );
      menu.add(0, 2, 0,  R.string.observationEdit_seeingII );
      menu.add(0, 3, 0,  R.string.observationEdit_seeingIII );
      menu.add(0, 4, 0,  R.string.observationEdit_seeingIV );
      menu.add(0, 5, 0,  R.string.observationEdit_seeingV );
      popup.setOnMenuItemClickListener( this );
      popup.show();
   }

   /**
    * Rebuilds the rows from the observation's five equipment lists in a fixed order: scopes,
    * eyepieces, binoculars, cameras, then barlows and reducers. It then sets the list view's
    * height from its items.
    */
   private void refreshEquipment()
   {
      this.equipmentArray.clear();
      if (this.currentObservation.getScopes().size() > 0)
         this.equipmentArray.addAll(this.currentObservation.getScopes());
      if (this.currentObservation.getEyepieces().size() > 0)
         this.equipmentArray.addAll(this.currentObservation.getEyepieces());
      if (this.currentObservation.getBinoculars().size() > 0)
         this.equipmentArray.addAll(this.currentObservation.getBinoculars());
      if (this.currentObservation.getCameras().size() > 0)
         this.equipmentArray.addAll(this.currentObservation.getCameras());
      if (this.currentObservation.getBarlowsReducers().size() > 0)
         this.equipmentArray.addAll(this.currentObservation.getBarlowsReducers());
      Utility.setListViewHeightBasedOnItems(this.equipmentList);      
   }
   /**
    * Values 1 to 5 map to their labels; 0 or any other value shows the undefined label.
    */
   private void updateSeeingBtn()
   {
      String title = getString( R.string.observationEdit_seeingUndefined );
      int seeing = currentObservation.getSeeing();

      if( seeing == 1 ) {
         title = getString( R.string.observationEdit_seeingI ); 
      }
      else if( seeing == 2 ) {
         title = getString( R.string.observationEdit_seeingII ); 
      }
      else if( seeing == 3 ) {
         title = getString( R.string.observationEdit_seeingIII ); 
      }
      else if( seeing == 4 ) {
         title = getString( R.string.observationEdit_seeingIV ); 
      }
      else if( seeing == 5 ) {
         title = getString( R.string.observationEdit_seeingV ); 
      }

      this.seeingBtn.setText( title );      
   }

   /**
    * Shows the generic "none" text when the observation has no list.
    */
   private void updateObservingListBtn()
   {
      ObservingList list = this.currentObservation.getObservingList();
      if (list == null)         
         this.observingListBtn.setText(this.getActivity().getString(R.string.generic_none));         
      else
         this.observingListBtn.setText(list.getTitle());         
   }
   
   private void updateSessionBtn()
   {
      ObservingSession session = this.currentObservation.getSession();
      if (session == null)
         this.sessionBtn.setText(this.getActivity().getString(R.string.generic_none));
      else
         this.sessionBtn.setText(session.getName());
   }

   /**
    * Both buttons use the session's site when there is one; otherwise a null site is passed to the
    * formatter.
    */
   private void updateDateTimeBtns()
   {
      ObservingSite site = null;
      //use the session's site, if there is a session
      ObservingSession session = this.currentObservation.getSession();
      if (session != null)
         site = session.getSite();
      
      //Update UI for just the date and time
      this.startAtBtn.setText(Utility.formatLocalDateTime(this.currentObservation.getBeginJD(), site));
      this.endAtBtn.setText(Utility.formatLocalDateTime(this.currentObservation.getEndJD(), site));
   }
   
   /**
    * Zero or negative values show as an empty field. Example: a faintest star of 6.44 shows "6.4",
    * and a sky quality of 21.5 shows "21.50". The fill happens under settingText, so it doesn't
    * mark a save.
    */
   private void updateConditionsTextFields()
   {
      this.settingText = true;
      double faintestStar = this.currentObservation.getFaintestStar();
      String faintest = "";
      if (faintestStar > 0)
      {
         // String.format uses the default locale, which matches the default-locale NumberFormat in
         // parseConditionText, so a comma decimal separator round-trips.
         faintest = String.format("%.1f", faintestStar);
      }
      this.limitingMagnitudeTF.setText(faintest);
      double sq = this.currentObservation.getSkyQuality();
      String skyQuality = "";
      if (sq > 0)
      {
         skyQuality = String.format("%.2f", sq);
      }
      this.skyQualityTF.setText(skyQuality);
      
      this.settingText = false;
   }
   
   /**
    * Recomputes editingJD from the new date plus the time picker's hour and minute, with seconds
    * set to zero. The time zone comes from the session site, evaluated at the previous editingJD,
    * or otherwise from Utility.getAdjustedTimeZone().
    */
   @Override
   public void onDateChanged(DatePicker view, int year, int monthOfYear,
         int dayOfMonth) 
   {
      //Update the editingJD
      //Compute a JD from the new values
      double jd = this.editingJD;
      double tz = Utility.getAdjustedTimeZone();
      if (this.currentObservation.getSession() != null)
         tz = Utility.getAdjustedTimeZone(jd, this.currentObservation.getSession().getSite());
      // monthOfYear is 0-based here, so 1 is added for AADateTimeToJD.
      jd = AstroLib.AADateTimeToJD(year, (short)(monthOfYear + 1), dayOfMonth, 
            (short)this.timePicker.getCurrentHour().intValue(), (short)this.timePicker.getCurrentMinute().intValue(), 
            0.0, tz);
      this.editingJD = jd;  
   }

   /**
    * Mirrors onDateChanged and reads the date from the date picker, whose month also needs the +1.
    */
   @Override
   public void onTimeChanged(TimePicker view, int hourOfDay, int minute) 
   {
      // Update the editingJD
      double jd = this.editingJD;
      double tz = Utility.getAdjustedTimeZone();
      if (this.currentObservation.getSession() != null)
         tz = Utility.getAdjustedTimeZone(jd, this.currentObservation.getSession().getSite());
      jd = AstroLib.AADateTimeToJD(this.datePicker.getYear(), (short)(this.datePicker.getMonth() + 1), (short)this.datePicker.getDayOfMonth(), 
            (short)hourOfDay, (short)minute, 0.0, tz);
      this.editingJD = jd;      
   }
   
   /**
    * A conditions field is parsed only when it loses focus after an edit.
    */
   @Override
   public void onFocusChange(View v, boolean hasFocus) 
   {
      if (!hasFocus && this.conditionsTextChanged)
      {
         //Validate and display
         this.parseConditionText();
      }
   }
   
   /**
    * NumberFormat.parse reads the leading number, so "5.5 mag" gives 5.5, while empty or
    * non-numeric text throws and keeps the stored value. Both fields are parsed each time, then
    * rewritten from the stored values, so an invalid entry reverts to the last good one.
    */
   private void parseConditionText()
   {
      String fuzzyMagText = this.limitingMagnitudeTF.getText().toString();
      NumberFormat numFormat = NumberFormat.getInstance();
      try 
      {
         float flimMag = numFormat.parse(fuzzyMagText).floatValue();
         this.currentObservation.setFaintestStar(flimMag);
      } catch (java.text.ParseException e) {
         e.printStackTrace();
      }
      String sqText = this.skyQualityTF.getText().toString();
      NumberFormat numFormat2 = NumberFormat.getInstance();
      try 
      {
         float skyQuality = numFormat2.parse(sqText).floatValue();
         this.currentObservation.setSkyQuality(skyQuality);
      } catch (java.text.ParseException e) {
         e.printStackTrace();
      }
      this.conditionsTextChanged = false;
      this.updateConditionsTextFields();
   }

   /**
    * Adds the chosen equipment to the observation and rebuilds the rows at once, since this runs
    * before this fragment resumes.
    */
   @Override
   public void equipmentPicked(Equipment equip) 
   {
      this.currentObservation.equipmentAdd(equip, true);
      this.refreshEquipment();
      Utility.reloadListView(this.equipmentList, this.listAdapter);
   }

   /**
    * Only updates the model; the button title is refreshed in onResume.
    */
   @Override
   public void sessionPicked(ObservingSession session) 
   {
      this.currentObservation.setSession(session);
      this.needsSave = true;
   }

   /**
    * list must be non-null. If it is the highlighted list, the highlight is refreshed so the
    * observation shows on it.
    */
   private void setObservingList(ObservingList list)
   {
      this.currentObservation.setObservingList(list);
      if ( SkySafariActivity.isListHighlighted(list.getListName())  ) {
         SkySafariActivity.currentInstance.refreshHighlightedList();
      }
      this.needsSave = true;
      updateObservingListBtn();         
   }
   
   @Override
   public void observingListPicked(final ObservingList list) 
   {
      //If list contains current object, Just add it,
      //if not ask the user
      if (list.contains(this.currentObservation.getSkyObjectHashMap()))
      {
         //Add it
         this.setObservingList(list);         
      }
      else
      {
         //Ask the user if they want to add this object
         DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
               if (which == DialogInterface.BUTTON_POSITIVE)
               {
                  // The object is added to the list first, so the list holds it before the
                  // observation is linked to it.
                  list.addSkyObject(currentObservation.getSkyObjectHashMap(), true);
                  setObservingList(list);
               }              
            }
         };
         
         String title = list.getTitle();
         String msg = getString(R.string.observationEdit_addObjectToListQuery);
         String cancel = getString(R.string.generic_app_cancel);
         String ok = getString(R.string.observationEdit_addToList);
         // The same listener serves both buttons, and only the positive button acts.
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setTitle(title);
         builder.setMessage(msg);
         builder.setNegativeButton(cancel, listener);
         builder.setPositiveButton(ok, listener);
         AlertDialog alert = builder.create();
         alert.show(); 
         // Colorizing is done after show, once the dialog's views exist.
         Utility.colorizeDialog(alert);
      }
   }
   
   /**
    * Draws equipmentArray rows: a String as a section heading, an Equipment as make plus name over
    * its detail text, and a View as itself. Observer registration does nothing, so the list is
    * refreshed through Utility.reloadListView.
    */
   private class ListAdapter extends BaseAdapter
   {

      @Override
      public int getCount() 
      {  return ObservationFragment.this.equipmentArray.size();   }

      @Override
      public Object getItem(int position) 
      { return null;  }

      @Override
      public long getItemId(int position) 
      { return position;  }

      /**
       * -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so rows aren't recycled; getView ignores
       * convertView and inflates a fresh row each time.
       */
      @Override
      public int getItemViewType(int position) 
      { return -1;  }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) 
      {
         Object obj = ObservationFragment.this.equipmentArray.get(position);
         
         LayoutInflater lInflater = ObservationFragment.this.getActivity().getLayoutInflater();
         View view = null;
         if (obj instanceof String)
         {
            view = lInflater.inflate(R.layout.list_section_heading, null, true);
            TextView tv = (TextView)view.findViewById( R.id.listSection_mainText );
            tv.setTextSize(16);
            tv.setText((String)obj);
         }
         else if (obj instanceof Equipment)
         {
            Equipment equip = (Equipment)obj;
            view = lInflater.inflate(R.layout.equipment_settings_row, null, true);
            //is night vision
            if ( SkySafariActivity.isNightVision() )
               view.setBackgroundResource(R.drawable.selected_bkg_night);
            TextView tv = (TextView)view.findViewById(R.id.equipmentSettingsRow_mainText);
            String make = equip.getMake();
            String name = equip.getName();
            // With an empty make, only the name is shown, without a leading space.
            if (make.length() > 0)
               tv.setText(make + " " + name);
            else
               tv.setText(name);
            tv = (TextView)view.findViewById(R.id.equipmentSettingsRow_subText);
            tv.setText(equip.getDetailText());
         }
         else if (obj instanceof View)
         {
            view = (View)obj;
         }
         Utility.colorize(view, true, false);
         return view;
      }

      @Override
      public int getViewTypeCount() 
      { return 1; }

      @Override
      public boolean hasStableIds() 
      { return false; }

      @Override
      public boolean isEmpty() 
      { return false; }

      @Override
      public boolean areAllItemsEnabled() 
      { return false; }

      /**
       * Heading rows can't be tapped or selected, so selectedPosition only ever points at an
       * Equipment or a View row.
       */
      @Override
      public boolean isEnabled(int position) 
      { return !(ObservationFragment.this.equipmentArray.get(position) instanceof String); }

      @Override
      public void registerDataSetObserver(DataSetObserver observer) {}

      @Override
      public void unregisterDataSetObserver(DataSetObserver observer) {}   
   }
}
