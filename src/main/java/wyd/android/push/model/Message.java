/*
 * Plain data holder for a notice's title, text, icon and link.
 */
package wyd.android.push.model;

/**
 * What a notice shows in its notification.
 */
public class Message
{
    private String title = "";
    private String content = "";
    /**
     * Zero until set; what the number refers to is left to the code that shows the notification.
     */
    private int icon = 0;
    private String link = "";

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    public int getIcon() { return icon; }
    public void setIcon(int icon) { this.icon = icon; }

    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
}
