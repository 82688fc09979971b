/*
 * Serializable bean describing one operating-system print queue: its name, model, info text,
 * serial number, whether it accepts jobs and how many jobs wait. Getters and setters store and
 * return values as given, with no checks.
 */
package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * A print queue of the operating system.
 */
public class PrinterInfo implements Serializable {

    /**
     * Fixed so serialized instances stay readable across builds as long as the fields remain
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String model;
    private String info;
    private String serialNumber;
    /**
     * Primitive fields: false and 0 until set, never null.
     */
    private boolean acceptingJobs;
    private int jobsInQueue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public boolean isAcceptingJobs() {
        return acceptingJobs;
    }

    public void setAcceptingJobs(boolean acceptingJobs) {
        this.acceptingJobs = acceptingJobs;
    }

    public int getJobsInQueue() {
        return jobsInQueue;
    }

    public void setJobsInQueue(int jobsInQueue) {
        this.jobsInQueue = jobsInQueue;
    }
}
