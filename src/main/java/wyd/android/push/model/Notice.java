/*
 * Plain data holder for one notice: a name, four integer scheduling fields, and the Filter and
 * Message it carries.
 */
package wyd.android.push.model;

/**
 * One notice of the file: how often and when it shows, whom it is for and what it says.
 */
public class Notice
{
    private String name = "";
    /**
     * The four counters all start at zero; their units are not fixed by this class.
     */
    private int times = 0;
    private int interval = 0;
    private int startTime = 0;
    private int endTime = 0;
    /**
     * Filter and message start as null, unlike the string fields, so code reading a notice that
     * never had them set must check for null.
     */
    private Filter filter = null;
    private Message message = null;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public int getTimes() { return times; }
    public void setTimes(int times) { this.times = times; }

    public int getInterval() { return interval; }
    public void setInterval(int interval) { this.interval = interval; }

    public int getStartTime() { return startTime; }
    public void setStartTime(int startTime) { this.startTime = startTime; }

    public int getEndTime() { return endTime; }
    public void setEndTime(int endTime) { this.endTime = endTime; }

    public Filter getFilter() { return filter; }
    public void setFilter(Filter filter) { this.filter = filter; }

    public Message getMessage() { return message; }
    public void setMessage(Message message) { this.message = message; }
}
