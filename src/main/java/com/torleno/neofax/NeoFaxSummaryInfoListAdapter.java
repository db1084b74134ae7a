package com.torleno.neofax;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torleno.neofax.db.DrugSummaryInfo;

import java.util.List;

/**
 * ArrayAdapter for list of DrugSummaryInfo objects, drugs or formulas.
 */
public class NeoFaxSummaryInfoListAdapter extends ArrayAdapter<DrugSummaryInfo> {
    Context context;

    /**
     * The layout resource id is -1 because getView builds its own rows.
     */
    public NeoFaxSummaryInfoListAdapter(Context context, List<DrugSummaryInfo> items) {
        super(context, -1, items);
        this.context = context;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        DrugSummaryInfo item = getItem(pos);
        NeoFaxSummaryInfoView view;

        if (convertView instanceof NeoFaxSummaryInfoView) {
            view = (NeoFaxSummaryInfoView) convertView;
        } else {
            view = new NeoFaxSummaryInfoView(context);
        }

        view.setName(item.getName());
        return view;
    }
}
