/*
 * Validates seven-flag weekday selections indexed Sunday 0 to Saturday 6 and turns them into
 * localized text, using string resources read through ByteCodec.getString.
 */
package com.elrifen.library.core.model;

import com.elrifen.library.R;
import com.elrifen.library.device2.ByteCodec;

/**
 * Weekday flags are indexed from 0 (Sunday) to 6 (Saturday).
 */

public class Weekday {

    /**
     * Legal means exactly seven flags with at least one set; null input, a wrong length or
     * all-false flags are rejected.
     */
    public static boolean isLegal(boolean[] weekdays) {
        if (weekdays == null || weekdays.length != 7)
            return false;

        return weekdays[0] || weekdays[1] || weekdays[2] || weekdays[3] || weekdays[4] || weekdays[5] || weekdays[6];
    }

    public static String showDescription(boolean[] weekdays) {
        // Illegal input, including a selection with no day set, gives an empty string.
        if (!isLegal(weekdays))
            return "";

        // The checks run in this order: all seven days, then Sunday and Saturday only, then Monday
        // through Friday only. Any other legal set is listed day by day.
        if ((weekdays[0] && weekdays[1] && weekdays[2] && weekdays[3] && weekdays[4] && weekdays[5] && weekdays[6])) {
            return ByteCodec.getString(R.string.day_of_week_everyday);
        } else if ((weekdays[0] && !weekdays[1] && !weekdays[2] && !weekdays[3] && !weekdays[4] && !weekdays[5] && weekdays[6])) {
            return ByteCodec.getString(R.string.day_of_week_weekend);
        } else if ((!weekdays[0] && weekdays[1] && weekdays[2] && weekdays[3] && weekdays[4] && weekdays[5] && !weekdays[6])) {
            return ByteCodec.getString(R.string.day_of_week_workday);
        } else {
            // Example: flags set at indices 1 and 3 give the medium names for Monday and Wednesday
            // joined by one comma, always in index order, so Sunday comes first when it is
            // present.
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < weekdays.length; i++) {
                if (weekdays[i]) {
                    builder.append(showMediumName(i));
                    builder.append(',');
                }
            }

            // Removes the trailing comma. At least one day was appended, because the isLegal
            // check passed.
            builder.deleteCharAt(builder.length() - 1);
            return builder.toString();
        }
    }

    /**
     * Index 0, and any value outside 1 to 6 such as 7 or -1, reaches the default branch and maps
     * to Sunday.
     */
    public static String showMediumName(int day) {
        int resId;

        switch (day) {
            case 1:
                resId = R.string.day_of_week_medium_monday;
                break;
            case 2:
                resId = R.string.day_of_week_medium_tuesday;
                break;
            case 3:
                resId = R.string.day_of_week_medium_wednesday;
                break;
            case 4:
                resId = R.string.day_of_week_medium_thursday;
                break;
            case 5:
                resId = R.string.day_of_week_medium_friday;
                break;
            case 6:
                resId = R.string.day_of_week_medium_saturday;
                break;
            default:
                resId = R.string.day_of_week_medium_sunday;
                break;
        }

        return ByteCodec.getString(resId);
    }
}
