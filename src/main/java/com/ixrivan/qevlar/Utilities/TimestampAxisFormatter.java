/*
 * Turns chart axis values into dates by treating each value as an index into a list of millisecond
 * timestamps, then formatting that entry as day, short month and year.
 */
package com.ixrivan.qevlar.Utilities;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TimestampAxisFormatter extends ValueFormatter {

    private List<Long> keys = null;
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

    public TimestampAxisFormatter(List<Long> keys){
        this.keys = keys;
    }
    @Override
    public String getFormattedValue(float value) {
        String emptyLabel = "";
        // Null keys or an index outside the list yield an empty label; the cast truncates toward
        // zero, so 2.7 reads key 2 and -0.5 reads key 0.
        if(keys == null)
            return emptyLabel;
        else if(value >= keys.size())
            return emptyLabel;
        else if((int)value >= keys.size() || (int)value < 0)
            return emptyLabel;
        else{
            Long timestamp = keys.get((int)value);
            Date date = new Date(timestamp);
            String dateString = dateFormat.format(date);
            return dateString;
        }
    }
}
