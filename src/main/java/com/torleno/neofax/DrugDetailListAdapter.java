/*
 * Groups a flat list of DrugDetail rows into expandable sections, one group per section id, in the
 * order the section ids first appear. setDetails must run before the list queries the adapter,
 * because groupIds and groupedDetails stay null until then. A section with exactly one detail is
 * flattened: it reports no children, and its header draws that lone detail with a null expansion
 * state. For other groups, onGroupExpanded and onGroupCollapsed store the open state in a
 * GroupState, and getGroupView reads it back to pick the chevron when the header is redrawn.
 */
package com.torleno.neofax;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;

import com.torleno.neofax.db.DrugDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * An adapter to feed DrugDetail objects for a given drug to a ListView.
 */
public class DrugDetailListAdapter implements ExpandableListAdapter {
    static final int GROUP_COUNT = 4;
    static final int MAX_FLATTENED_MONOGRAPH_LENGTH = 100;

    private Context context;
    /**
     * Observers registered by the list view. notifyDataSetChanged calls each one, but setDetails
     * never calls it, so a caller that swaps the details must notify afterwards.
     */
    private List<DataSetObserver> observers = new LinkedList<DataSetObserver>();
    private ArrayList<DrugDetail> detailList;
    /**
     * Holds section ids in first-seen order, so group position i maps to groupIds.get(i), and
     * through it to the GroupState in groupedDetails.
     */
    private List<Long> groupIds;
    private Map<Long, GroupState> groupedDetails;

    /**
     * Spreads group ids apart so group and child ids can share one long. For example, group 3 with
     * subsection 42 gives 30000042, while group 3 itself gives 29999999.
     */
    static final long COMBINED_ID_GROUP_FACTOR = 10000000;

    public DrugDetailListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Holds the details of one section and its expansion state: null when the group is flattened
     * or not yet drawn, otherwise false or true.
     */
    static class GroupState {
        ArrayList<DrugDetail> groupedDetails;
        Boolean expanded;

        public GroupState(ArrayList<DrugDetail> groupedDetails) {
            this.groupedDetails = groupedDetails;
        }

        public void setExpanded(Boolean expanded) {
            this.expanded = expanded;
        }

        public Boolean getExpanded() {
            return expanded;
        }

        public ArrayList<DrugDetail> getDetails() {
            return groupedDetails;
        }
    }

    /**
     * Rebuilds the grouping from scratch. No observer is told, see observers.
     */
    public void setDetails(ArrayList<DrugDetail> detailList) {
        this.detailList = detailList;
        incorporateDetails();
    }

    /**
     * Makes one pass over the list. For example, sections 7, 7, 2 give groupIds [7, 2], with group
     * 7 holding two details and group 2 holding one.
     */
    private void incorporateDetails() {
        GroupState state;
        ArrayList<DrugDetail> sectionDetails;

        // Fresh collections on every call, so nothing from a previous list survives, including
        // expansion state.
        this.groupedDetails = new HashMap<Long, GroupState>();
        this.groupIds = new ArrayList<Long>(); // preserves insertion order

        for(DrugDetail detail : detailList) {
            state = this.groupedDetails.get(detail.getSectionId());
            if (state == null) {
                sectionDetails = new ArrayList<DrugDetail>();
                // The GroupState keeps this same list object, so the add below fills the mapped
                // group.
                this.groupedDetails.put(detail.getSectionId(), new GroupState(sectionDetails));
                groupIds.add(detail.getSectionId());
            } else {
                sectionDetails = state.getDetails();
            }
            sectionDetails.add(detail);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public Object getChild(int groupPos, int childPos) {
        Long groupId = getGroupId(groupPos);
        // childPos indexes the group's details in their original list order.
        return this.groupedDetails.get(groupId).getDetails().get(childPos);
    }

    @Override
    public long getChildId(int groupPos, int childPos) {
        DrugDetail detail = (DrugDetail)getChild(groupPos, childPos);
        // The subsection id serves as the child id, which getCombinedChildId then offsets by the
        // group.
        return detail.getSubsectionId();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View view, ViewGroup parent) {
        DrugDetailSubsectionView detailView = null;
        if (view != null && view instanceof DrugDetailSubsectionView) {
            detailView = (DrugDetailSubsectionView)view;
        } else {
            detailView = new DrugDetailSubsectionView(context);
        }
        DrugDetail detail = (DrugDetail)getChild(groupPosition, childPosition);
        detailView.setDetail(detail);
        return detailView;
    }

    /**
     * A section with a single detail is shown as its header alone, with no child rows.
     */
    private boolean shouldFlattenGroup(List<DrugDetail> details) {
        return details != null && details.size() == 1;
    }

    @Override
    public int getChildrenCount(int groupPos) {
        ArrayList<DrugDetail> details = ((GroupState)getGroup(groupPos)).getDetails();

        // A flattened group reports zero children, so the list has nothing to expand under it.
        if((details != null)&&(!shouldFlattenGroup(details))) {
            return details.size();
        } else {
            return 0;
        }
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return groupId * COMBINED_ID_GROUP_FACTOR + childId;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return groupId * COMBINED_ID_GROUP_FACTOR - 1;
    }

    @Override
    public Object getGroup(int groupPos) {
        Long groupId = getGroupId(groupPos);
        return this.groupedDetails.get(groupId);
    }

    @Override
    public int getGroupCount() {
        return groupIds.size();
    }

    @Override
    public long getGroupId(int groupPos) {
        return this.groupIds.get(groupPos);
    }

    @Override
    public View getGroupView(int groupPos, boolean expanded, View view,
            ViewGroup parent) {
        DrugDetailSectionView sectionView;

        if(view != null && view instanceof DrugDetailSectionView) {
            sectionView = (DrugDetailSectionView)view;
        } else {
            sectionView = new DrugDetailSectionView(context);
        }

        GroupState state = (GroupState)getGroup(groupPos);
        // Every group holds at least one detail, because a group is created only when its first
        // detail arrives.
        DrugDetail detail = state.getDetails().get(0);
        boolean flatten = shouldFlattenGroup(state.getDetails());

        // A multi-detail group defaults to collapsed the first time it is drawn. A flattened group
        // is set to null, which DrugDetailSectionView.setExpanded draws like collapsed.
        if(!flatten) {
            if(state.getExpanded() == null) {
                state.setExpanded(false);
            }
        } else {
            state.setExpanded(null);
        }

        sectionView.setExpanded(state.getExpanded());
        sectionView.setDetail(detail, flatten);
        return sectionView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPos, int childPos) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Checks the raw list rather than the group count.
        return this.detailList.size() == 0;
    }

    @Override
    public void onGroupCollapsed(int groupPos) {
        GroupState state = (GroupState)getGroup(groupPos);
        // Recorded so the next getGroupView draws the right-pointing chevron.
        state.setExpanded(false);
    }

    @Override
    public void onGroupExpanded(int groupPos) {
        GroupState state = (GroupState)getGroup(groupPos);
        // Recorded so the next getGroupView draws the down chevron.
        state.setExpanded(true);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        Log.i(getClass().getSimpleName(), "registerDataSetObserver");
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    public void notifyDataSetChanged() {
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }

}
