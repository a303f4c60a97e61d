/*
 * Expands one row of values, in which some columns hold lists, into every combination that takes
 * one element from each list column. Plain columns are copied unchanged into each row. The
 * constructor records each list column's size and a starting index of zero, and multiplies the
 * sizes to get the row count. generate builds a row from the current indices and then advances
 * them like an odometer. Some list elements are converted along the way: week-day names become
 * numbers, and map entries become their upper-cased id, name, email or iban string.
 */
package com.obrolio.storage.database;

import com.obrolio.entities.datatypes.DtWeekDay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Combinations {

    ArrayList<Object> values;

    HashMap<Integer, Integer> currentIndices = new HashMap<>();
    HashMap<Integer, Integer> sizes = new HashMap<>();
    /**
     * The product of all list sizes, or 1 when there are no list columns. Any empty list makes it
     * 0, and generate then returns no rows. Example: lists of 2 and 3 elements give 6 rows.
     */
    int combinationCount = 1;

    public Combinations(ArrayList<Object> values) {
        this.values = values;
        for (int column = 0; column < values.size(); column++) {

            Object currentColumn = values.get(column);
            if (currentColumn instanceof List) {
                List<Object> currentColumnList = (List) currentColumn;
                sizes.put(column, currentColumnList.size());
                currentIndices.put(column, 0);
                this.combinationCount *= currentColumnList.size();
            }

        }
    }

    public ArrayList<ArrayList<Object>> generate() {

        ArrayList<ArrayList<Object>> combinations = new ArrayList<>();
        ArrayList<Object> combination = new ArrayList<>();

        // Toggled by assignment lists. With one such column, each index combination yields two
        // rows: first one with the id, then one with the name.
        boolean backup = false;
        for (int combCli = 0; combCli < this.combinationCount; combCli++) {
            for (int column = 0; column < this.values.size(); column++) {

                if (this.values.get(column) instanceof List) {
                    List<Object> currentColumn = (List) this.values.get(column);
                    int maximum = this.sizes.get(column);
                    int currentIndex = this.currentIndices.get(column);
                    Object add = null;
                    try {
                        add = currentColumn.get(currentIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (currentIndex < maximum) {

                        // Week-day names are replaced by their integer value from DtWeekDay.
                        if (ValueConverter.isWeekDayList(currentColumn)) {
                            String weekDay = (String) add;
                            add = DtWeekDay.WeekDays.getWeekDayByDayName(weekDay).getIntegerValue();

                        } else if (ValueConverter.isAssignmentList(currentColumn)) {
                            if (!backup) {
                                add = ((HashMap) add).get("id").toString().toUpperCase();
                                backup = true;
                            } else {
                                add = ((HashMap) add).get("name").toString().toUpperCase();
                                backup = false;
                            }

                        } else if (ValueConverter.isEmailList(currentColumn)) {
                            add = ((HashMap) add).get("email").toString().toUpperCase();
                        } else if (ValueConverter.isBankDetailsList(currentColumn)) {
                            add = ((HashMap) add).get("iban").toString().toUpperCase();
                        }
                        // Columns are filled in order, so inserting at the column position appends
                        // to the row.
                        combination.add(column, add);
                    } else {
                        // Resets an index that has reached its column's size; this column then
                        // adds nothing to the row.
                        this.currentIndices.put(column, 0);
                    }
                } else {
                    combination.add(column, this.values.get(column));
                }
            }
            combinations.add(combination);
            combination = new ArrayList<>();
            if (backup) {
                // Undoing the loop increment repeats the same indices for the name row instead of
                // advancing them.
                combCli--;
            } else {
                advanceIndices();
            }
        }

        return combinations;
    }

    /**
     * The first list column changes fastest. It is incremented, and when it reaches its size it is
     * reset to 0 and the next list column is incremented. Example: [1,2] then [a,b,c] give 1a, 2a,
     * 1b, 2b, 1c, 2c.
     */
    private void advanceIndices() {
        for (int column = 0; column < this.values.size(); column++) {
            if (this.currentIndices.containsKey(column)) {
                int next = this.currentIndices.get(column) + 1;
                if (next < this.sizes.get(column)) {
                    this.currentIndices.put(column, next);
                    return;
                }
                this.currentIndices.put(column, 0);
            }
        }
    }
}
