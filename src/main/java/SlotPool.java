/**
 * Keeps up to capacity objects in fixed slots, each tagged in slotIds by a dense id, with -1
 * marking an empty slot. add puts the item in the first null slot with id equal to the current
 * count, so ids run 0 to count - 1, and drops the item when the pool is full. remove clears the
 * slot with that id and decrements every larger id to keep ids dense; ids 0, 1, 2 with 1 removed
 * become 0, 1. get scans for the id. swap exchanges slot objects but not their ids.
 */
public class SlotPool {

    private int             capacity;
    public int              count,
                            version;

    public Object[]         slots; // the slots for the objects
    public int[]            slotIds; // id's of slots, -1 if not occupied

    public SlotPool(int capacity) {
        this.capacity = capacity;

        slots = new Object[this.capacity];
        slotIds = new int[this.capacity];

        clearSlots();
    }

    public int getCount() {
        return count;
    }

    public void reset() {
        clearSlots();
    }

    public void clearSlots() {
        count = 0;

        for (int x = 0; x < capacity; x++) {
            slots[x] = null;
            slotIds[x] = -1;
        }
    }

    // unordered operation. 'slots' order is modified.
    public void swap(int first, int second) {
        // swap slots
        Object temp = slots[first];
        slots[first] = slots[second];
        slots[second] = temp;

        System.gc();
    }

    public void add(Object item) {
        if (count < capacity) {
            for (int x = 0; x < capacity; x++) {
                if (slots[x] == null) {
                    slotIds[x] = count++;
                    slots[x] = item;

                    return;
                }
            }
        }
    }

    public Object get(int id) {
        for (int x = 0; x < capacity; x++) {
            if (id == slotIds[x]) {
                return slots[x];
            }
        }
        return null;
    }

    public void remove(int slotId) {
        for (int i = 0; i < capacity; ++i) {
            if (slotId == slotIds[i]) {
                slotIds[i] = -1;
                slots[i] = null;
                --count;
                break;
            }
        }
        for (int i = 0; i < capacity; ++i) {
            if (slotIds[i] > slotId) {
                --slotIds[i];
            }
        }
    }
}
