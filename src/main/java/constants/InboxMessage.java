package constants;

/**
 * One inbox row: TripListAdapter picks the unread or read layout from unread.
 */
public class InboxMessage {
    private final String title;
    private final String body;
    private final boolean unread;
    private final String date;

    public InboxMessage(String title, String body, boolean unread, String date) {
        this.title = title;
        this.body = body;
        this.unread = unread;
        this.date = date;
    }

    public String getTitle() { return title; }

    public String getBody() { return body; }

    public boolean isUnread() { return unread; }

    public String getDate() { return date; }
}
