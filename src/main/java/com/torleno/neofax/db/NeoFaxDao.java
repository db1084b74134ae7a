/*
 * Read-only queries over drugs and enteral formulas. In the shown code, callers call setContext on
 * a new instance before any fetch.
 */
package com.torleno.neofax.db;

import android.content.Context;

import java.util.List;

/**
 * Read access to the drug and enteral formula content.
 */
public interface NeoFaxDao {
    void setContext(Context context);

    String getDbPathname();

    List<DrugSummaryInfo> fetchDrugSummary();

    List<DrugSummaryInfo> fetchFormulaSummary();

    List<DrugSummaryInfo> fetchDrugSummaryById(List<Long> drugIds);

    List<DrugClassSummaryInfo> fetchClassSummary();

    List<DrugDetail> fetchDrugDetail(long drugId);

    List<FormulasDetali> fetchFormulaDetail(long formulaId);
}
