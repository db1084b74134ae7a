package com.torleno.neofax;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.torleno.neofax.db.DrugDetail;
import com.torleno.neofax.db.DrugSummaryInfo;
import com.torleno.neofax.db.NeoFaxDao;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections of one drug's monograph as an expandable list. A subsection, or a section that has
 * only one, opens the whole monograph scrolled to it.
 */
public class DrugDetailActivity extends NeoFaxBaseActivityWithHelp implements
        ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
    static final String DRUG_INFO = "extra.drug.info";
    static final String DRUGS_DAO_CLASS = "extra.drugs.dao.class";
    static final String SUBSECTION_ANCHOR_PREFIX = "subsection_";

    private DrugSummaryInfo drugInfo;
    private DrugDetailListAdapter detailAdapter;
    private String monographHtml;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        drugInfo = (DrugSummaryInfo) extras.get(DRUG_INFO);
        NeoFaxDao dao = newDao((Class) extras.get(DRUGS_DAO_CLASS));

        ArrayList<DrugDetail> details = new ArrayList<DrugDetail>(dao.fetchDrugDetail(drugInfo.getId()));
        monographHtml = makeMonographHtml(details);

        detailAdapter = new DrugDetailListAdapter(this);
        detailAdapter.setDetails(details);

        ExpandableListView listView = new ExpandableListView(this);
        // The section rows draw their own chevrons.
        listView.setGroupIndicator(null);
        listView.setAdapter(detailAdapter);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
        listView.setBackgroundColor(Color.argb(255, 255, 255, 255));

        setTitle(drugInfo.getName());
        setContentView(listView);
    }

    private NeoFaxDao newDao(Class daoClass) {
        try {
            NeoFaxDao dao = (NeoFaxDao) daoClass.newInstance();
            dao.setContext(this);
            return dao;
        } catch (IllegalAccessException e) {
            throw new RuntimeException("dao creation", e);
        } catch (InstantiationException e) {
            throw new RuntimeException("dao creation", e);
        }
    }

    /**
     * A flattened section (one subsection, no children) opens its monograph; any other section
     * expands or collapses as usual.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPos, long id) {
        if (detailAdapter.getChildrenCount(groupPos) > 0) {
            return false;
        }
        DrugDetailListAdapter.GroupState state = (DrugDetailListAdapter.GroupState) detailAdapter.getGroup(groupPos);
        showMonograph(state.getDetails().get(0));
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPos, int childPos, long id) {
        showMonograph((DrugDetail) detailAdapter.getChild(groupPos, childPos));
        return true;
    }

    private void showMonograph(DrugDetail detail) {
        Intent intent = new Intent(this, MonographActivity.class);
        intent.putExtra(MonographActivity.DRUG_INFO, drugInfo);
        intent.putExtra(MonographActivity.DRUG_MONOGRAPH, monographHtml);
        intent.putExtra(MonographActivity.SECTION, SUBSECTION_ANCHOR_PREFIX + detail.getSubsectionId());
        startActivity(intent);
    }

    /**
     * The whole monograph as one page, in the details' order: a heading for each section where it
     * starts, then each subsection in a div whose id MonographActivity scrolls to. A subsection
     * named like its section gets no heading of its own, as in the list.
     */
    static String makeMonographHtml(List<DrugDetail> details) {
        StringBuilder html = new StringBuilder();
        html.append("<html><body>");
        String sectionName = null;
        for (DrugDetail detail : details) {
            if (!detail.getSectionName().equals(sectionName)) {
                sectionName = detail.getSectionName();
                html.append("<h3>").append(TextUtils.htmlEncode(sectionName)).append("</h3>");
            }
            html.append("<div id=\"").append(SUBSECTION_ANCHOR_PREFIX).append(detail.getSubsectionId()).append("\">");
            if (!detail.getSubsectionName().equalsIgnoreCase(detail.getSectionName())) {
                html.append("<h4>").append(TextUtils.htmlEncode(detail.getSubsectionName())).append("</h4>");
            }
            html.append(detail.getMonograph());
            html.append("</div>");
        }
        html.append("</body></html>");
        return html.toString();
    }
}
