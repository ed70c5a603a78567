package unnamed;

public final class ObjectList {

	//Array of any object
	private Object[] items;
	//Number of used slots
	public int size;

	//Create a list with 1 position
	public ObjectList() {
		this.items = new Object[1];
		this.items[0] = null;
		this.size = 0;
	}

	//Add an item, reusing a free slot if there is one
	public final void add(Object item) {
		
		// Scans from the end for a null slot. size grows only when that slot is at or past size.
		for (int i = this.items.length - 1; i >= 0; i--)
			if (this.items[i] == null) {
				this.items[i] = item;
				if (i >= this.size) {
					this.size += 1;
				}
				return;
			}
			
			// With no free slot, the array grows by exactly one, so every such add copies the
			// whole array.
			if (this.size == this.items.length) {
				Object[] newItems = new Object[this.items.length + 1];
				System.arraycopy(this.items, 0, newItems, 0, this.items.length);
				this.items = newItems;
			}

			this.items[this.size] = item;
			this.size += 1;
	}

	//Get an item from the list	
	public final Object get(int index) {
		return this.items[index];
	}
	
	//Delete an item from the list
	public final void remove(int index) {
		// Leaves a null hole without changing size, so code looping up to size must skip nulls.
		this.items[index] = null;
	}
	
	//Delete all items from the list
	public final void clear() {
		if (this.items == null) {
			return;
		}
		for (int i = 0; i < this.items.length; i++) {
			this.items[i] = null;
		}
		// Shrinks back to a single slot.
		this.items = new Object[1];
		this.size = 0;
	}

}
