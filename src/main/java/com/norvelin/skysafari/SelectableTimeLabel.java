/*
 * Draws a date-time string and lets the user pick one of its units, years through seconds, by
 * touch, underlining the chosen one. onDraw measures where each space-, comma-, colon- or
 * slash-separated field of the text lies in pixels, then maps those fields to units according to
 * SkyChart's local date format. onTouchEvent compares a touch-down x against those ranges, so it
 * depends on a previous draw having filled them, and it reports the chosen unit to the activity.
 * setSelectedTimeUnit sets the unit from outside without redrawing.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class SelectableTimeLabel extends TextView implements Constants
{
    /**
     * The underline is shown by default; setDrawUnderline toggles it and redraws.
     */
    private boolean drawUnderline = true;

    /**
     * Pixel x ranges of each unit's field in the drawn text. They are recomputed on every onDraw
     * and read by onTouchEvent, and they stay 0 until the first draw.
     */
    private float yearsStart;
    private float monthsStart;
    private float daysStart;
    private float hoursStart;
    private float minutesStart;
    private float secondsStart;

    private float yearsEnd;
    private float monthsEnd;
    private float daysEnd;
    private float hoursEnd;
    private float minutesEnd;
    private float secondsEnd;

    /**
     * Unit index: 0 years, 1 months, 2 days, 3 hours, 4 minutes, 5 seconds, matching the cases in
     * onDraw and onTouchEvent.
     */
    private int selectedTimeUnit;

    public SelectableTimeLabel(Context context)
    {
        super(context);
        init();
    }

    public SelectableTimeLabel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SelectableTimeLabel(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {

    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The chart's scale factor sizes the underline and its gap from the bottom edge.
        float density = SkySafariActivity.currentInstance.chartView.getScaleFactor();
        String label = this.getText().toString();
        Paint paint = this.getPaint();
        float widths[] = new float[label.length()];
        // At most nine fields are recorded; any text after the ninth field is ignored.
        final int MAX_FIELDS = 9;
        float starts[] = new float[MAX_FIELDS];
        float ends[] = new float[MAX_FIELDS];
        int fieldCount = 0;
        int i;
        float left;
        boolean inField = false;
        boolean fiveFields;
        String dateFormat;

        // Find the horizontal extent of each field, fields being separated by space, comma, colon or slash
        paint.getTextWidths(label, widths);
        // x starts at the left padding and advances by each character's measured width, so starts
        // and ends are in view coordinates.
        left = getPaddingLeft();
        for (i = 0; i < label.length(); i++)
        {
            int ch = label.charAt(i);

            if (fieldCount >= MAX_FIELDS)
            {
                break;
            }
            switch (ch)
            {
                default:
                    if (!inField)
                    {
                        starts[fieldCount] = left;
                        inField = true;
                    }
                    break;

                case ' ':
                case ',':
                case ':':
                case '/':
                    if (inField)
                    {
                        // A separator closes the current field at the x where the separator
                        // begins. A run of separators such as ", " therefore produces no empty
                        // fields.
                        ends[fieldCount++] = left;
                        inField = false;
                    }
                    break;
            }
            left += widths[i];
        }
        // Closes a field that runs to the end of the text.
        if (inField)
        {
            ends[fieldCount++] = left;
        }
        // Nine fields put the time in slots 5 to 7, and any other count puts it in slots 4 to 6.
        // For example, "Mon 01/05/2024 10:30:15" splits into Mon, 01, 05, 2024, 10, 30 and 15,
        // which is seven fields, so hours come from slot 4 and seconds from slot 6.
        fiveFields = fieldCount == 9;
        dateFormat = SkyChart.getLocalDateFormat();
        // Slot 0 is skipped, and the format decides which of slots 1 to 3 holds month, day and
        // year. For a format matching none of these strings, the date ranges keep their values
        // from the previous draw.
        if (dateFormat.equals("%a %b %d, %Y BC") || dateFormat.equals("%a %m/%d/%Y BC"))
        {
            monthsStart = starts[1];
            monthsEnd = ends[1];
            daysStart = starts[2];
            daysEnd = ends[2];
            yearsStart = starts[3];
            yearsEnd = ends[3];
        }
        else if (dateFormat.equals("%a %d/%m/%Y BC"))
        {
            daysStart = starts[1];
            daysEnd = ends[1];
            monthsStart = starts[2];
            monthsEnd = ends[2];
            yearsStart = starts[3];
            yearsEnd = ends[3];
        }
        else if (dateFormat.equals("%a %Y/%m/%d BC") || dateFormat.equals("%a %Y, %b %d BC"))
        {
            yearsStart = starts[1];
            yearsEnd = ends[1];
            monthsStart = starts[2];
            monthsEnd = ends[2];
            daysStart = starts[3];
            daysEnd = ends[3];
        }
        else if (dateFormat.equals("%a %Y/%d/%m BC"))
        {
            yearsStart = starts[1];
            yearsEnd = ends[1];
            daysStart = starts[2];
            daysEnd = ends[2];
            monthsStart = starts[3];
            monthsEnd = ends[3];
        }
        if (fiveFields)
        {
            hoursStart = starts[5];
            hoursEnd = ends[5];
            minutesStart = starts[6];
            minutesEnd = ends[6];
            secondsStart = starts[7];
            secondsEnd = ends[7];
        }
        else
        {
            hoursStart = starts[4];
            hoursEnd = ends[4];
            minutesStart = starts[5];
            minutesEnd = ends[5];
            secondsStart = starts[6];
            secondsEnd = ends[6];
        }
        if (drawUnderline)
        {
            float start = -1f;
            float end = -1f;
            float secsStart;
            float secsEnd;
            float underlineThickness;

            // A unit outside 0 to 5 leaves start and end at -1, which draws a zero-width
            // rectangle.
            switch (selectedTimeUnit)
            {
                case 5: // seconds
                    start = secondsStart;
                    end = secondsEnd;
                    break;

                case 4: // minutes
                    start = minutesStart;
                    end = minutesEnd;
                    break;

                case 3: // hours
                    start = hoursStart;
                    end = hoursEnd;
                    break;

                case 2: // days
                    start = daysStart;
                    end = daysEnd;
                    break;

                case 1: // months
                    start = monthsStart;
                    end = monthsEnd;
                    break;

                case 0: // years
                    start = yearsStart;
                    end = yearsEnd;
                    break;
            }
            Paint stroke;

            stroke = new Paint();
            underlineThickness = 2.0f * density;
            secsStart = start;
            secsEnd = end;
            stroke.setStyle(Paint.Style.FILL);
            stroke.setColor(CommonActivity.getTintColor());
            // left is reused here as the rectangle's top y. The bar sits 1 density unit above the
            // bottom edge and is 2 units tall, so at density 2 it spans from height - 6 to height
            // - 2.
            left = (float) this.getHeight() - underlineThickness - 1.0f * density;
            canvas.drawRect(secsStart, left, secsEnd, left + underlineThickness, stroke);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        // The superclass sees every event first. This method then always returns true, so the
        // label consumes all touch events.
        super.onTouchEvent(event);
        if (action == MotionEvent.ACTION_DOWN)
        {
            // Ranges are tested in order and the first one containing x wins. A touch between
            // fields leaves the unit unchanged, but the label still redraws and reports the unit.
            float x = event.getX(0);

            if (x >= yearsStart && x <= yearsEnd)
                selectedTimeUnit = 0;
            else if (x >= monthsStart && x <= monthsEnd)
                selectedTimeUnit = 1;
            else if (x >= daysStart && x <= daysEnd)
                selectedTimeUnit = 2;
            else if (x >= hoursStart && x <= hoursEnd)
                selectedTimeUnit = 3;
            else if (x >= minutesStart && x <= minutesEnd)
                selectedTimeUnit = 4;
            else if (x >= monthsStart && x <= monthsEnd)
                selectedTimeUnit = 1;
            else if (x >= secondsStart && x <= secondsEnd)
                selectedTimeUnit = 5;
            this.invalidate();
            SkySafariActivity.currentInstance.timeFlowUnitsChanged(selectedTimeUnit);
        }
        return true;
    }

    public void setDrawUnderline(boolean drawUnderline)
    {
        this.drawUnderline = drawUnderline;
        this.invalidate();
    }

    public void setSelectedTimeUnit(int selectedTimeUnit)
    {
        // Does not invalidate, so the underline moves only on the next redraw.
        this.selectedTimeUnit = selectedTimeUnit;
    }

}
