/*
 * Serializable holder for one drug class: its id, its name and the ids of its drugs. It is filled
 * through the setters and repeated addDrugId calls.
 */
package com.torleno.neofax.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A drug class (category) with the ids of the drugs in it.
 */
public class DrugClassSummaryInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private ArrayList<Long> drugIds = new ArrayList<Long>();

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

    public void addDrugId(long drugId) {
        drugIds.add(drugId);
    }

    /**
     * Returns the list itself, not a copy, so a caller's changes to it show up here.
     */
    public List<Long> getDrugIds() {
        return drugIds;
    }
}
