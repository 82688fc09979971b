/*
 * A serializable bean for the printer one OS user selected, carried over RMI by
 * PrinterResourceApi.
 */
package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * A user's selected printer.
 */
public class PrinterDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private PrinterModel model;
    /**
     * The backend tests set only name and model, so serial can stay null.
     */
    private String serial;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PrinterModel getModel() {
        return model;
    }

    public void setModel(PrinterModel model) {
        this.model = model;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
}
