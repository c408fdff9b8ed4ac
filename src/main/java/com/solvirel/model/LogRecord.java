/*
 * One row of the logs table: the id assigned by the database, the event name, the insert time in
 * epoch seconds as written by LogStore.insert, and the bundle parameters serialized as a JSON
 * string.
 */
package com.solvirel.model;

public class LogRecord {

    private long id;
    private String name;
    private int timestamp;
    private String params;

    public LogRecord() {
    }

    public long getId() {
        return this.id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getTimestamp() {
        return this.timestamp;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getName() {
        return this.name;
    }

    public String getParams() {
        return this.params;
    }
}
