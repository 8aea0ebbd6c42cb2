/*
 * Parcelable record of a usage window: start and end hours, two time figures and a usage fraction.
 * It shows the hours as 12-hour strings and the fraction as a whole percentage.
 */
package com.quaderix.nissanleaf.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StationUsage implements Parcelable {
    int start;
    int end;
    double timeAvailable;
    double totalTime;
    double usage;

    /**
     * Read order must match writeToParcel field for field.
     */
    protected StationUsage(Parcel in) {
        start = in.readInt();
        end = in.readInt();
        timeAvailable = in.readDouble();
        totalTime = in.readDouble();
        usage = in.readDouble();
    }

    public static final Creator<StationUsage> CREATOR = new Creator<StationUsage>() {
        @Override
        public StationUsage createFromParcel(Parcel in) {
            return new StationUsage(in);
        }

        @Override
        public StationUsage[] newArray(int size) {
            return new StationUsage[size];
        }
    };

    // Formats an hour of the day in 12-hour form, e.g. "3:00p"
    private String getReadableString(int hour) {
        // Noon is raised to 24 so that subtracting 12 still gives 12. For example, 12 gives
        // "12:00p" and 15 gives "3:00p", while midnight (0) becomes 12 and gives "12:00a".
        if (hour >= 12) {
            if (hour == 12)
                hour += 12;
            return String.format("%d:00p", hour - 12);
        } else {
            if (hour == 0)
                hour += 12;

            return String.format("%d:00a", hour);
        }
    }

    public int getAvailabilityPercentage() {
        // Math.round returns a long, so the cast narrows it. A usage of 0.456 becomes 45.6, which
        // rounds to 46.
        return (int) Math.round(usage * 100);
    }

    public int getEnd() {
        return end;
    }

    public String getEndString() {
        return getReadableString(end);
    }

    public int getStart() {
        return start;
    }

    public String getStartString() {
        return getReadableString(start);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(start);
        dest.writeInt(end);
        dest.writeDouble(timeAvailable);
        dest.writeDouble(totalTime);
        dest.writeDouble(usage);
    }
}
