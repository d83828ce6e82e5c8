/**
 * Keeps a doubly linked list of Event items with a current selection, and turns key presses into
 * selection moves and callbacks for subclasses. addItem appends at the tail and selects the first
 * item added. removeItem unlinks an item found by label identity and moves the selection to a
 * neighbour. onKey first asks canHandle. It then wraps the selection around the list ends, or
 * calls onSelectionChanged, onItemAction, onBack or onItemSecondaryAction, which do nothing unless
 * overridden.
 */
public abstract class ItemMenu extends Panel {
    public Event head;
    public Event tail;
    /**
     * Current item. removeItem sets it to null once the last item is gone, and every key action
     * checks it for null.
     */
    public Event selected;
    /**
     * Item count, raised by addItem and lowered only when removeItem finds a match.
     */
    public int count;

    public final void addItem(String label, int flags, int id) {
        Event item;
        (item = new Event()).label = label;
        item.id = id;
        item.flags = flags;
        item.prev = null;
        item.next = null;
        if (tail != null) {
            item.prev = tail;
            tail.next = item;
            tail = item;
        } else {
            tail = item;
            head = item;
        }
        if (selected == null) {
            selected = item;
        }
        count++;
    }

    public final void removeItem(String label) {
        for (Event item = head; item != null; item = item.next) {
            // Labels match by reference, not by equals, so only the same String instance is
            // removed. Only the first match is removed.
            if (item.label == label) {
                if (item.next != null) {
                    item.next.prev = item.prev;
                }
                if (item.prev != null) {
                    item.prev.next = item.next;
                }
                if (head == item) {
                    head = item.next;
                }
                if (tail == item) {
                    tail = item.prev;
                }
                // A removed selection passes to the next item, or to the previous one when the
                // tail is removed. With neither left it becomes null.
                if (selected == item) {
                    selected = item.next;
                    if (selected == null) {
                        selected = item.prev;
                    }
                }
                count--;
                return;
            }
        }
    }

    public final void clear() {
        // This terminates because head.label always matches head by reference, so each pass removes
        // one item.
        while (head != null) {
            removeItem(head.label);
        }
    }

    /**
     * When several items share the id, the last one in the list ends up selected. With no match
     * the selection is unchanged.
     */
    public final void selectById(int id) {
        for (Event item = head; item != null; item = item.next) {
            if (item.id == id) {
                selected = item;
            }
        }
    }

    public final void onKey(int key) {
        if (!canHandle(key)) {
            return;
        }
        switch (key) {
            case -7:
                onBack();
                return;
            case -5:
                if (selected != null) {
                    onItemAction(selected, selected.id);
                    return;
                }
                break;
            // -4 and -2 step forward and wrap from tail to head; -3 and -1 step back and wrap from
            // head to tail. With a single item either direction reselects it and still calls
            // onSelectionChanged.
            case -4:
            case -2:
                if (selected != null) {
                    if (selected.next != null) {
                        selected = selected.next;
                    } else {
                        selected = head;
                    }
                    onSelectionChanged(selected);
                    return;
                }
                break;
            case -3:
            case -1:
                if (selected != null) {
                    if (selected.prev != null) {
                        selected = selected.prev;
                    } else {
                        selected = tail;
                    }
                    onSelectionChanged(selected);
                    return;
                }
                break;
            // Key 42 hands the selection to onItemSecondaryAction; with an empty list nothing
            // happens.
            case 42:
                if (selected != null) {
                    onItemSecondaryAction(selected, selected.id);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returning false drops the key before any selection change or callback.
     */
    public boolean canHandle(int key) {
        return true;
    }

    public void onSelectionChanged(Event item) {}

    public void onItemAction(Event item, int id) {}

    public void onBack() {}

    public void onItemSecondaryAction(Event item, int id) {}
}
