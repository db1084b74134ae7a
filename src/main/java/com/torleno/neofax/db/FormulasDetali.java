package com.torleno.neofax.db;

import java.io.Serializable;

/**
 * One row of an enteral formula's table: a section with its value per 100 calories and per
 * liter. Every row of a formula carries the formula's title; the product notes (HTML) are set on
 * the first row only.
 */
public class FormulasDetali implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private long formulaId;
    private String title;
    private String sectionName;
    private String perCalValue;
    private String perLiterValue;
    private String note;

    public void setId(long id) {
        this.id = id;
    }

    public void setFormulaId(long formulaId) {
        this.formulaId = formulaId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public String getPerCalValue() {
        return perCalValue;
    }

    public void setPerCalValue(String perCalValue) {
        this.perCalValue = perCalValue;
    }

    public String getPerLiterValue() {
        return perLiterValue;
    }

    public void setPerLiterValue(String perLiterValue) {
        this.perLiterValue = perLiterValue;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
