/*
 * Represents a selection of weekdays as an EnumSet and converts between three forms: a list of
 * lowercase day names, an integer bit mask with one bit per day, and the set itself. The mask
 * helpers in the enum are static and work without any instance, while the instance only stores and
 * prints a set and round-trips it through the shared JSON mapper.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

import java.util.EnumSet;
import java.util.List;

public class DtWeekDay implements DtDataType {
    EnumSet<WeekDays> weekdays;

    /**
     * Each day owns a distinct power of two, from Monday 1 to Sunday 64, so any combination of
     * days fits in the low seven bits.
     */
    public static enum WeekDays {
        MONDAY("monday", 1),
        TUESDAY("tuesday", 2),
        WEDNESDAY("wednesday", 4),
        THURSDAY("thursday", 8),
        FRIDAY("friday", 16),
        SATURDAY("saturday", 32),
        SUNDAY("sunday", 64);

        private String value = null;
        private int intValue = -1;

        private WeekDays(String value, int _intValue) {
            this.value = value;
            this.intValue = _intValue;
        }

        public String getValue() {
            return value;
        }

        public int getIntegerValue() {
            return intValue;
        }

        public static WeekDays getWeekDayByDayName(String value) {
            for (WeekDays day : WeekDays.values()) {
                if (day.getValue().equals(value)) {
                    return day;
                }
            }
            return null;
        }

        /**
         * Unknown names are skipped and repeated names collapse into one entry, so ["monday",
         * "funday", "monday"] gives {MONDAY}.
         */
        public static EnumSet<WeekDays> getSelectedWeekdaysSetFromStringList(List<String> weekdays) {
            EnumSet<WeekDays> selectedDays = EnumSet.noneOf(WeekDays.class);
            for (String weekday : weekdays) {
                if (getWeekDayByDayName(weekday) != null) {
                    selectedDays.add(getWeekDayByDayName(weekday));
                }
            }

            return selectedDays;
        }

        /**
         * Tests each day's bit in declaration order: 21 is 1 + 4 + 16 and yields MONDAY, WEDNESDAY
         * and FRIDAY; bits above 64, such as 128, select nothing.
         */
        public static EnumSet<WeekDays> getSelectedWeekdaysFromInt(int weekdaysAsInt) {
            EnumSet<WeekDays> selectedDays = EnumSet.noneOf(WeekDays.class);
            int tempDaysAsInt = weekdaysAsInt;
            for (WeekDays weekday : values()) {
                if ((weekday.getIntegerValue() & tempDaysAsInt) == weekday.getIntegerValue()) {
                    tempDaysAsInt = tempDaysAsInt & ~weekday.getIntegerValue();
                    selectedDays.add(weekday);
                }
            }
            return selectedDays;
        }

        /**
         * Adding works like a bitwise OR here because no two days share a bit; {MONDAY, FRIDAY}
         * gives 17, and an empty set gives 0.
         */
        public static int getIntFromSelectedWeekDays(EnumSet<WeekDays> weekDays) {
            int daysAsint = 0;
            for (WeekDays weekday : weekDays) {
                daysAsint = daysAsint + weekday.getIntegerValue();
            }
            return daysAsint;
        }

        public static boolean isInEnum(String value) {
            for (WeekDays day : WeekDays.values()) {
                if(day.getValue().equals(value)) {
                    return true;
                }
            }
            return false;
        }
    }

    public DtWeekDay() {
    }

    public DtWeekDay(EnumSet<WeekDays> weekdays) {
        this.weekdays = weekdays;
    }

    public EnumSet<WeekDays> getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(EnumSet<WeekDays> weekdays) {
        this.weekdays = weekdays;
    }

    /**
     * EnumSet prints in declaration order, for example "[MONDAY, FRIDAY]"; with no set it falls
     * back to Object's toString.
     */
    @Override
    public String toString() {
        try {
            if (weekdays != null) {
                return weekdays.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.toString();
    }

    @SneakyThrows
    @Override
    public DtDataType dtFromJsonString(String jsonString) {
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtWeekDay.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }
}
