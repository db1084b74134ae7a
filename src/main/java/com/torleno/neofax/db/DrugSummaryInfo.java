package com.torleno.neofax.db;

import java.io.Serializable;

/**
 * One row of the drug or formula list. For a formula the generic name is the title again.
 */
public class DrugSummaryInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private String genericName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGenericName() {
        return genericName;
    }

    public void setGenericName(String genericName) {
        this.genericName = genericName;
    }

    /**
     * The name as a monograph title: the generic name follows in brackets when it differs, e.g.
     * "Brand (generic)"; otherwise the name alone.
     */
    public String getDocumentFormattedName() {
        if (genericName == null || genericName.equalsIgnoreCase(name)) {
            return name;
        }
        return name + " (" + genericName + ")";
    }
}
