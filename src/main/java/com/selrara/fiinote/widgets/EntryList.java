package com.selrara.fiinote.widgets;

/**
 * A doubly linked list of BaseNodes, linked through the nodes themselves.
 */
public class EntryList {
	public BaseNode head;
	public BaseNode tail;
	public int count;

	public boolean isEmpty() {
		return count == 0;
	}

	public final void add(BaseNode n) {
		n.next = null;
		n.prev = tail;
		if (tail != null) tail.next = n;
		else head = n;
		tail = n;
		count++;
	}

	public final void addFirst(BaseNode n) {
		n.prev = null;
		n.next = head;
		if (head != null) head.prev = n;
		else tail = n;
		head = n;
		count++;
	}

	/**
	 * Puts n after at; at null puts it first.
	 */
	public final void insertAfter(BaseNode at, BaseNode n) {
		if (at == null) {
			addFirst(n);
			return;
		}
		n.prev = at;
		n.next = at.next;
		if (at.next != null) at.next.prev = n;
		else tail = n;
		at.next = n;
		count++;
	}

	public final void remove(BaseNode n) {
		if (n.prev != null) n.prev.next = n.next;
		else head = n.next;
		if (n.next != null) n.next.prev = n.prev;
		else tail = n.prev;
		n.next = null;
		n.prev = null;
		count--;
	}

	/**
	 * Takes the first node off, or null when empty.
	 */
	public final BaseNode removeFirst() {
		BaseNode n = head;
		if (n != null) remove(n);
		return n;
	}

	/**
	 * Moves every node of other to the end of this list, leaving other empty.
	 */
	public final void addAll(EntryList other) {
		if (other.head == null) return;
		if (tail != null) {
			tail.next = other.head;
			other.head.prev = tail;
		} else {
			head = other.head;
		}
		tail = other.tail;
		count += other.count;
		other.head = null;
		other.tail = null;
		other.count = 0;
	}

	public final int indexOf(BaseNode n) {
		int i = 0;
		for (BaseNode c = head; c != null; c = c.next, i++) {
			if (c == n) return i;
		}
		return -1;
	}

	public final BaseNode get(int index) {
		BaseNode c = head;
		for (int i = 0; c != null && i < index; i++) c = c.next;
		return c;
	}

	public final void clear() {
		BaseNode c = head;
		while (c != null) {
			BaseNode n = c.next;
			c.next = null;
			c.prev = null;
			c = n;
		}
		head = null;
		tail = null;
		count = 0;
	}
}
