/*
 * Downloads local astronomy events near the observer's position from an XML calendar service, for
 * the current month and the next one, and lists them under start-date headings. onCreateView
 * starts an EventDownloader. Its background step runs loadEvents, which parses each month's
 * response with NSNContentHandler; the handler appends heading and event entries directly into the
 * shared events list. When the task finishes on the UI thread, it appends a credits row and
 * attaches EventListAdapter, which reads that same list, so nothing is shown while the list is
 * still being filled. Tapping an event builds an HTML page for it in a WebViewFragment, and
 * tapping the credits row opens a bundled help page.
 */
package com.norvelin.skysafari;

import android.app.ProgressDialog;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class NightSkyNetworkFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener
{
    // Data
    ArrayList<NSNEvent> events;
    /**
     * Today's date as zero-padded year-month-day text, compared as a string against each event's
     * startdate attribute.
     */
    String currentDateStr;
    /**
     * Start date of the last event the parser kept. A new date heading is added whenever a kept
     * event's date differs from it, and loadEvents resets it to null so the first event gets a
     * heading.
     */
    String lastStartDate;
    /**
     * ID of the last event kept. A later event with the same ID is skipped only when no other kept
     * event came between them. It is not reset between the two monthly requests.
     */
    String lastEventID;
    /**
     * Text gathered between tags. The first start tag creates it, and it is emptied at every start
     * and end tag.
     */
    StringBuffer xmlString;
    /**
     * Event being filled while its element is open. It is null outside an event or when the event
     * was skipped, and then the child elements are ignored.
     */
    NSNEvent currentEvent;
    String urlStr;
    /**
     * Set when any response starts parsing and never set back. It stays false only if neither
     * request got as far as startDocument, and onPostExecute uses it to tell an empty feed from a
     * failed download.
     */
    boolean validDocument;

    // View objects
    ListView mainList;
    /**
     * Created in onPreExecute and dismissed in onPostExecute.
     */
    SSProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        helpFilename = "Night Sky Network.html";
        mainView = inflater.inflate(R.layout.help_list, container, false);
        installCustomTitle(getString(R.string.nightsky_localastronomyevents));

        // Create an array to hold the NSNEvent instances
        events = new ArrayList<NSNEvent>();

        // Start the loading thread
        EventDownloader task = new EventDownloader();
        // onPreExecute runs inside execute on this thread, so the dialog shows at once.
        // onPostExecute is delivered on this UI thread only after onCreateView returns, so
        // mainList is assigned before the task touches it.
        task.execute();

        // Configure the list view
        mainList = (ListView)mainView.findViewById(R.id.helpList_mainList);
        mainList.setOnItemClickListener(this);

        Utility.removeOverscroll(mainList);
        mainList.setDivider(null);

        // Update the color scheme
        Utility.colorize(mainView, true, false);

        return mainView;
    }

    /**
     * Indexes the events list directly by position, so it is attached only after parsing has
     * finished and the credits rows have been appended.
     */
    private class EventListAdapter implements ListAdapter
    {
        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        @Override
        public boolean isEnabled(int location)
        {
            // Heading rows are disabled, so they never reach onItemClick. Event rows and the
            // credits row stay clickable.
            return events.get(location).type != NSNEvent.SECTION_ENTRY;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver)
        {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver)
        {

        }

        @Override
        public int getCount()
        {
            return events.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView;
            TextView textView;
            TextView textView2;
            NSNEvent event = events.get(position);

            // A fresh row is inflated on every call, and convertView is not reused.
            LayoutInflater inflater = getActivity().getLayoutInflater();

            if (event.type == NSNEvent.SECTION_ENTRY)
            {
                rowView = inflater.inflate(R.layout.list_section_heading, null, true);
                textView = (TextView)rowView.findViewById(R.id.listSection_mainText);
                textView.setText(event.title);
            }
            else if (event.type == NSNEvent.CREDITS_ENTRY)
            {
                rowView = inflater.inflate(R.layout.simple_row, null, true);
                textView = (TextView)rowView.findViewById(R.id.simpleDisclosureRow_mainText);
                textView.setTextColor(0xff7f7fff);
                textView.setText(event.title);
            }
            else
            {
                rowView = inflater.inflate(R.layout.night_sky_network_row, null, true);
                textView = (TextView)rowView.findViewById(R.id.nightSkyNetworkListRow_mainText);
                textView.setText(event.title);
                textView2 = (TextView)rowView.findViewById(R.id.nightSkyNetworkListRow_subText);
                // Events without a club name show the regional/national event string instead.
                if (valid(event.clubName))
                {
                    textView2.setText(event.clubName);
                }
                else
                {
                    textView2.setText(R.string.nightsky_regionalnationalevent);
                }
            }

            Utility.colorize(rowView, true, false);

            return rowView;
        }

        @Override
        public int getItemViewType(int position)
        {
            return -1;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public boolean isEmpty()
        {
            return false;
        }
    }

    /**
     * Builds the cssfile query suffix for a bundled help page, choosing the night-vision or normal
     * stylesheet under the SkySafariData prefix.
     */
    static String getCSSFileString()
    {
        String css;
        if (SkySafariActivity.isNightVision())
        {
            css = "?cssfile="+ SkySafariData.SKYSAFARIDATA_PREFIX+"SkyInfo/NightVision-iPad.css";
        }
        else
        {
            css = "?cssfile="+SkySafariData.SKYSAFARIDATA_PREFIX+"SkyInfo/Onyx-iPad.css";
        }
        return css;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position maps straight to an events index because the adapter shows one row per
        // entry, headings and credits included.
        NSNEvent event = events.get(position);

        if (event.type == NSNEvent.CREDITS_ENTRY)
        {
            // The credits row opens the bundled help page, with the stylesheet suffix chosen by
            // night-vision mode.
            String url = SkySafariData.SKYSAFARIDATA_PREFIX+"Help/EN/Night Sky Network.html" + getCSSFileString();
            WebViewFragment fragment = new WebViewFragment();
            fragment.url = url;
            CommonFragment.addFragment(fragment, R.id.mainContentView);
        }
        else
        {
            // Create some formatted html and display it
            String css;
            // Builds a relative stylesheet path. For example, night vision on a tablet gives
            // ./NightVision-iPad.css, and normal mode on a phone gives ./Onyx.css.
            if (SkySafariActivity.isNightVision())
            {
                css = "./NightVision";
            }
            else
            {
                css = "./Onyx";
            }
            if (SkySafariActivity.isRunningOnTablet(getActivity()))
            {
                css = css + "-iPad";
            }
            css = css + ".css";

            String dateStr;
            // A single-day event shows one date; otherwise the text reads as start date to end
            // date.
            if (event.endDate == null || event.startDate.equals(event.endDate))
            {
                dateStr = event.startDate;
            }
            else
            {
                dateStr = String.format("%s to %s", event.startDate, event.endDate);
            }

            String locationUrlStr;
            // The map link uses the street address only when the address starts with a digit, such
            // as a street number, and city and state are present. Otherwise it uses coordinates
            // when both exist, and if neither applies there is no link.
            boolean gotLocationUrl = valid(event.locationAddress);
            if (gotLocationUrl)
            {
                // valid() above guarantees the address is non-empty, so charAt(0) exists.
                gotLocationUrl = Character.isDigit(event.locationAddress.charAt(0));
            }
            if (gotLocationUrl && valid(event.locationCity) && valid(event.locationState))
            {
                locationUrlStr = String.format("<a href=\"https://maps.google.com/maps?q=%s %s, %s\">"+getString(R.string.nightsky_mapit)+"</a>", htmlEscape(event.locationAddress), htmlEscape(event.locationCity), htmlEscape(event.locationState));
            }
            else if (valid(event.locationLatitude) && valid(event.locationLongitude))
            {
                locationUrlStr = String.format("<a href=\"https://maps.google.com/maps?q=%s@%s,%s\">"+getString(R.string.nightsky_mapit)+"</a>", htmlEscape(event.locationName), htmlEscape(event.locationLatitude), htmlEscape(event.locationLongitude));
            }
            else
            {
                locationUrlStr = "";
            }

            String locationStr = null;
            // Built when any of these four fields is non-null, with the address line only when the
            // address is non-empty. Null fields print as empty through htmlEscape, and
            // locationUrlStr is inserted unescaped because it is already markup.
            if (event.locationName != null || event.locationAddress != null || event.locationCity != null || event.locationState != null)
            {
                if (event.locationAddress != null && event.locationAddress.length() > 0)
                {
                    locationStr = String.format("%s<br>%s<br>%s, %s %s<br>%s", htmlEscape(event.locationName), htmlEscape(event.locationAddress), htmlEscape(event.locationCity), htmlEscape(event.locationState), htmlEscape(event.locationZip), locationUrlStr);
                }
                else
                {
                    locationStr = String.format("%s<br>%s, %s %s<br>%s", htmlEscape(event.locationName), htmlEscape(event.locationCity), htmlEscape(event.locationState), htmlEscape(event.locationZip), locationUrlStr);
                }
            }

            // Always emitted. A null eventURL becomes an empty href.
            String eventUrlStr = String.format("<a href=\"%s\">"+getString(R.string.nightsky_eventwebpage)+"</a>", htmlEscape(event.eventURL));

            StringBuffer text = new StringBuffer();
            text.append("<html>");
            text.append("<head>");
            text.append(String.format("<link rel=\"stylesheet\" type=\"text/css\" href=\"%s\"/>", css));
            text.append("</head>");

            text.append(String.format("<div align=\"center\"><b><h1>%s</h1></b></div>", htmlEscape(event.title)));
            text.append("<table border=\"0\" cellpadding=\"4\">");

            text.append("<tr>");
            text.append("<td align=\"right\">"+getString(R.string.nightsky_date)+"</td>");
            text.append(String.format("<td>%s</td>", htmlEscape(dateStr)));
            text.append("</tr>");

            // Optional table rows appear only for non-empty values.
            if (valid(event.startTime))
            {
                text.append("<tr>");
                text.append("<td align=\"right\">"+getString(R.string.nightsky_time)+"</td>");
                text.append(String.format("<td>%s</td>", htmlEscape(event.startTime)));
                text.append("</tr>");
            }

            if (valid(event.clubName))
            {
                text.append("<tr>");
                text.append("<td align=\"right\">"+getString(R.string.nightsky_club)+"</td>");
                text.append(String.format("<td>%s</td>", htmlEscape(event.clubName)));
                text.append("</tr>");
            }

            // locationStr stays null when no location field was present, and then this row is left
            // out.
            if (valid(locationStr))
            {
                text.append("<tr>");
                text.append("<td align=\"right\" valign=\"top\">"+getString(R.string.nightsky_location)+"</td>");
                text.append(String.format("<td>%s</td>", locationStr));
                text.append("</tr>");
            }

            if (valid(event.clubPhone))
            {
                text.append("<tr>");
                text.append("<td align=\"right\">"+getString(R.string.nightsky_phone)+"</td>");
                text.append(String.format("<td>%s</td>", htmlEscape(event.clubPhone)));
                text.append("</tr>");
            }

            text.append("</table>");

            text.append("<hr>");

            text.append(String.format("<p>%s</p>", eventUrlStr));
            // The description is inserted as received, without escaping, so any markup in it is
            // rendered.
            if (event.description != null)
                text.append(event.description);

            text.append("</html>");

            WebViewFragment fragment = new WebViewFragment();
            // The page is handed over as inline HTML rather than loaded from a URL.
            fragment.html = text.toString();
            CommonFragment.addFragment(fragment, R.id.mainContentView);
        }
    }

    private boolean valid(String s)
    {
        // Treats both null and the empty string as missing.
        return (s != null && s.length() > 0);
    }

    private String htmlEscape(String s)
    {
        // Maps null to the empty string, so formatted output never contains the word null.
        return (s == null ? "" : TextUtils.htmlEncode(s));
    }

    /**
     * doInBackground always reports TRUE. Whether events were found is judged in onPostExecute
     * from the list size and validDocument.
     */
    private class EventDownloader extends AsyncTask <Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            loadEvents();
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Hide the progress dialog
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }

            // Credits rows are appended only when something was found, with a blank heading
            // separating them from the last event.
            if (events.size() > 0)
            {
                // Insert an extra entry for the credits row
                NSNEvent event = new NSNEvent();
                event.type = NSNEvent.SECTION_ENTRY;
                event.title = "";
                events.add(event);
                event = new NSNEvent();
                event.type = NSNEvent.CREDITS_ENTRY;
                event.title = getString(R.string.nightsky_networkcredits);
                events.add(event);

                // Display the events
                EventListAdapter adapter = new EventListAdapter();
                mainList.setAdapter(adapter);
            }
            else
            {
                // A document that parsed but had no future events gives the no-events alert;
                // otherwise the connection alert is shown.
                if (validDocument)
                {
                    Utility.showAlert(getActivity(), getString(R.string.nightsky_network), getString(R.string.nightsky_noeventsfounds), null);
                }
                else
                {
                    Utility.showAlert(getActivity(), getString(R.string.nightsky_network), getString(R.string.nightsky_unabletoretrievecheckconnection), null);
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Display a progress dialog
            progressDialog = new SSProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(getString(R.string.nightsky_retrievingevents));
            progressDialog.show();
        }
    }

    /**
     * Runs on the background thread and fills events as a side effect.
     */
    private void loadEvents()
    {
        // Get the current date from the regular calendar
        lastStartDate = null;
        Date date = new Date();
        // Date reports the day of the month, a zero-based month and years since 1900, hence the +1
        // and +1900.
        int dd = date.getDate();
        int mm = date.getMonth() + 1;
        int yyyy = date.getYear() + 1900;
        // The %02d padding makes string order match date order; for example, day 5 of month 3 ends
        // in -03-05, which sorts after -03-04.
        currentDateStr = String.format("%d-%02d-%02d", yyyy, mm, dd);

        // Get the observer location
        Settings settings = SkySafariActivity.currentInstance.settings;
        // SkyChart reports radians, and the query takes degrees.
        double latitude = AstroLib.RAD_TO_DEG(SkyChart.getLatitude());
        double longitude = AstroLib.RAD_TO_DEG(SkyChart.getLongitude());

        // Query NSN for the current and next months events
        for (int i = 0; i < 2; i++)
        {
            // Each pass requests one month's calendar for the current position; mm and yyyy
            // advance at the bottom of the loop.
            urlStr = String.format("https://nightsky.jpl.nasa.gov/event-calendar-xml.cfm?Latitude=%f&Longitude=%f&Month=%d&Year=%d", latitude, longitude, mm, yyyy);
            urlStr = Utility.convertToHTTPIfNeeded(urlStr);

            try
            {
                try
                {
                    // Use the XmlPull SAX driver
                    System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");

                    SAXParserFactory saxFactory = SAXParserFactory.newInstance();
                    // the handler reads local names, which Android's parser gives by default
                    saxFactory.setNamespaceAware(true);
                    SAXParser parser = saxFactory.newSAXParser();
                    XMLReader xmlReader = parser.getXMLReader();

                    // Don't resolve external entities from the downloaded document
                    try
                    {
                        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    }
                    catch (SAXException e)
                    {
                        // The parser doesn't support these features
                    }

                    DefaultHandler contentHandler = new NSNContentHandler();
                    xmlReader.setContentHandler(contentHandler);

                    URL xmlURL = new URL(urlStr);
                    URLConnection urlc = xmlURL.openConnection();
                    InputStreamReader isr = new InputStreamReader(urlc.getInputStream());
                    BufferedReader br = new BufferedReader(isr);

                    try
                    {
                        // The handler appends to events while parsing, before this call returns.
                        xmlReader.parse(new InputSource(br));
                    }
                    finally
                    {
                        // Closes the reader, and with it the connection stream, even when parsing
                        // throws.
                        br.close();
                    }
                }
                catch (SAXException e)
                {
                    // Errors are logged and the loop continues, so the other month is still
                    // requested, and events parsed before the failure remain in the list.
                    Log.e("NightSkyNetworkActivity", "SAX Error "+e.getMessage());
                }
                catch (IOException e)
                {
                    Log.e("NightSkyNetworkActivity", "Input Error "+e.getMessage());
                }
                catch (Exception e)
                {
                    Log.e("NightSkyNetworkActivity", "Unspecified Error "+e.getMessage());
                }
            }
            catch (Exception e)
            {
                // Clear any partial results from the event list
                events.clear();
                e.printStackTrace();
            }

            // Go to the next month
            if (mm == 12)
            {
                // December rolls over to January of the next year, so a first pass with mm 12
                // makes the second pass query month 1 of yyyy+1.
                mm = 1;
                yyyy++;
            }
            else
            {
                mm++;
            }
        }
    }

    /**
     * SAX callbacks build events from attributes at start tags and from the gathered text at end
     * tags.
     */
    private class NSNContentHandler extends DefaultHandler
    {
        @Override
        public void startDocument()
        {
            validDocument = true;
        }

        @Override
        public void startElement(String uri, String elementName, String qName, Attributes attributes)
        {
            // Initialize the string buffer that will gather character information
            if (xmlString == null)
            {
                // Clearing at each start tag drops any text that came before the child tag.
                xmlString = new StringBuffer();
            }
            else
            {
                xmlString.setLength(0);
            }

            if (elementName.equals("event"))
            {
                String startDate = attributes.getValue("startdate");
                String id = attributes.getValue("id");
                // Plain string comparison works because both dates are zero-padded. An event
                // starting before today is skipped together with all its children.
                if (currentDateStr.compareTo(startDate) > 0)
                {
                    // The event is in the past
                    currentEvent = null;
                }
                else if (id.equals(lastEventID))
                {
                    // Ignore recurring events
                    currentEvent = null;
                }
                else
                {
                    // Create a new event instance
                    currentEvent = new NSNEvent();
                    currentEvent.type = NSNEvent.ITEM_ENTRY;
                    currentEvent.eventID = id;
                    currentEvent.startDate = startDate;
                    // getValue returns null for absent attributes, so these fields may be null.
                    currentEvent.endDate = attributes.getValue("enddate");
                    currentEvent.startTime = attributes.getValue("starttime");
                    currentEvent.endTime = attributes.getValue("endtime");

                    // Add a date section if necessary
                    if (lastStartDate == null || !lastStartDate.equals(startDate))
                    {
                        // The heading goes into events now, ahead of its event, which is added
                        // only at the event's end tag.
                        NSNEvent dateEvent = new NSNEvent();
                        dateEvent.type = NSNEvent.SECTION_ENTRY;
                        dateEvent.title = startDate;
                        events.add(dateEvent);
                        lastStartDate = startDate;
                    }

                    // Remember the last event ID (don't include recurring events in the listing)
                    lastEventID = id;
                }
            }
            else if (elementName.equals("eventlocation"))
            {
                if (currentEvent != null)
                {
                    // Coordinates are stored as raw attribute text, and only for a kept event.
                    currentEvent.locationLatitude = attributes.getValue("latitude");
                    currentEvent.locationLongitude = attributes.getValue("longitude");
                }
            }
        }

        @Override
        public void endElement(String uri, String elementName, String qName)
        {
            // Child elements of a skipped event leave no trace.
            if (currentEvent != null)
            {
                if (elementName.equals("event"))
                {
                    // Add the event to the list of events
                    events.add(currentEvent);
                    // Clearing the current event makes later elements be ignored until the next
                    // kept event opens.
                    currentEvent = null;
                }
                else if (elementName.equals("title"))
                {
                    // Each field takes the text gathered since the most recent tag, already
                    // filtered by characters().
                    currentEvent.title = xmlString.toString();
                }
                else if (elementName.equals("displaytitle"))
                {
                    currentEvent.displayTitle = xmlString.toString();
                }
                else if (elementName.equals("description"))
                {
                    currentEvent.description = xmlString.toString();
                }
                else if (elementName.equals("eventstate"))
                {
                    currentEvent.eventState = xmlString.toString();
                }
                else if (elementName.equals("eventurl"))
                {
                    currentEvent.eventURL = xmlString.toString();
                }
                else if (elementName.equals("clubname"))
                {
                    currentEvent.clubName = xmlString.toString();
                }
                else if (elementName.equals("clubshortname"))
                {
                    currentEvent.clubShortName = xmlString.toString();
                }
                else if (elementName.equals("clubphone"))
                {
                    currentEvent.clubPhone = xmlString.toString();
                }
                else if (elementName.equals("locationname"))
                {
                    currentEvent.locationName = xmlString.toString();
                }
                else if (elementName.equals("locationaddress"))
                {
                    currentEvent.locationAddress = xmlString.toString();
                }
                else if (elementName.equals("locationcity"))
                {
                    currentEvent.locationCity = xmlString.toString();
                }
                else if (elementName.equals("locationstate"))
                {
                    currentEvent.locationState = xmlString.toString();
                }
                else if (elementName.equals("locationzip"))
                {
                    currentEvent.locationZip = xmlString.toString();
                }
                else if (elementName.equals("locationphone"))
                {
                    currentEvent.locationPhone = xmlString.toString();
                }
                else if (elementName.equals("locationstate"))
                {
                    currentEvent.locationState = xmlString.toString();
                }
                else if (elementName.equals("locationurl"))
                {
                    currentEvent.locationURL = xmlString.toString();
                }
            }
            // Emptied after every end tag, kept or not, so text between elements never carries
            // into the next field.
            xmlString.setLength(0);
        }

        @Override
        public void characters(char[] chars, int start, int length)
        {
            // The parser may deliver one element's text in several chunks, and they are appended
            // in order.
            for (int i = start; i < start + length; i++)
            {
                char ch =  chars[i];
                // Tabs, line feeds, carriage returns, double quotes and backslashes are dropped
                // without a replacement. For example, a title split across two lines is joined
                // with no space between them.
                if (ch != 0x0009 && ch != 0x000a && ch != 0x000d && ch != '"' && ch != '\\')
                {
                    xmlString.append(chars[i]);
                }
            }
        }
    }
}
