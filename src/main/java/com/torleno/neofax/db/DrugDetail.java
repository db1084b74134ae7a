package com.torleno.neofax.db;

import android.text.Html;

import java.io.Serializable;

/**
 * One subsection of a drug monograph, with the section it belongs to. The monograph is kept as
 * HTML.
 */
public class DrugDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private long sectionId;
    private long subsectionId;
    private String sectionName;
    private String subsectionName;
    private String monograph;

    public void setId(long id) {
        this.id = id;
    }

    public long getSectionId() {
        return sectionId;
    }

    public void setSectionId(long sectionId) {
        this.sectionId = sectionId;
    }

    public long getSubsectionId() {
        return subsectionId;
    }

    public void setSubsectionId(long subsectionId) {
        this.subsectionId = subsectionId;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public String getSubsectionName() {
        return subsectionName;
    }

    public void setSubsectionName(String subsectionName) {
        this.subsectionName = subsectionName;
    }

    public String getMonograph() {
        return monograph;
    }

    public void setMonograph(String monograph) {
        this.monograph = monograph;
    }

    /**
     * The monograph as plain text (tags dropped, entities decoded), for the short preview.
     */
    @SuppressWarnings("deprecation")
    public String getMonographText() {
        return Html.fromHtml(monograph).toString().trim();
    }
}
