/**
 * One entry of an ItemMenu list. flags bit 1 marks a locked entry.
 */
public final class Event {
    public String label;
    public int id;
    public int flags;
    public Event prev;
    public Event next;
}
