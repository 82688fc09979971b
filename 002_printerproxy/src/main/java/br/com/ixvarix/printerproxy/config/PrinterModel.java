/*
 * Serializable bean for one selectable printer model, identified by id and shown to the user
 * through toString.
 */
package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * A printer model the user can choose from.
 */
public class PrinterModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String make;
    private String model;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    @Override
    public String toString() {
        // Joins make and model with one space; a null part prints as the word null, so make
        // "Zebra" with no model gives "Zebra null".
        return make + " " + model;
    }
}
