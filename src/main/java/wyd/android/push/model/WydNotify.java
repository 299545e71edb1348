/*
 * Plain data holder for the notice file's root: an id, a priority, a date range and its notices.
 */
package wyd.android.push.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Root node of the notice file: its attributes and the notices under it.
 */
public class WydNotify
{
    private String uniqueId = "";
    private int priority = 0;
    private int startDate = 0;
    private int endDate = 0;
    /**
     * Made once and never replaced, as there is no setter; getNoticeList hands out this same list,
     * so notices are added through it.
     */
    private List<Notice> noticeList = new ArrayList<Notice>();

    public String getUniqueId() { return uniqueId; }
    public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }

    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }

    public int getStartDate() { return startDate; }
    public void setStartDate(int startDate) { this.startDate = startDate; }

    public int getEndDate() { return endDate; }
    public void setEndDate(int endDate) { this.endDate = endDate; }

    public List<Notice> getNoticeList() { return noticeList; }
}
