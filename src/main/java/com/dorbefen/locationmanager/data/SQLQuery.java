/*
 * Copies the given records and sorts the copy by time, so the caller's list is left unchanged and
 * every record is kept.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Selects log records: all of them, oldest first.
 */
public class SQLQuery {

    public static SQLQuery create() {
        return new SQLQuery();
    }

    public List<TSLog.Record> select(List<TSLog.Record> records) {
        List<TSLog.Record> selected = new ArrayList<>(records);
        // Collections.sort is stable, so records with the same millisecond keep their list order.
        Collections.sort(selected, new Comparator<TSLog.Record>() {
            @Override
            public int compare(TSLog.Record a, TSLog.Record b) {
                return Long.compare(a.time, b.time);
            }
        });
        return selected;
    }
}
