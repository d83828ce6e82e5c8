/**
 * One entry of an ItemMenu list. kind bit 1 marks a locked entry.
 */
public final class Event {
    public String key;
    public int id;
    public int kind;
    public Event prev;
    public Event next;
}
