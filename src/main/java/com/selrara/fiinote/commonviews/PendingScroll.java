package com.selrara.fiinote.commonviews;

/**
 * A change chosen in the side menu (kind: 1 text colour, 3 pen, 5 highlight, 13/14 rotation...)
 * that ScrollFrameLayout applies once the page is shown again.
 */
public class PendingScroll {
	public final int kind;
	public final int index;
	private final int[] targets;
	private int target;
	private boolean hasTarget;
	private final boolean hasAmount, hasDelta;
	private final int amount;
	private final float delta;
	private boolean consumed;

	public PendingScroll(int kind, int index, int[] targets, int amount, boolean hasAmount, float delta, boolean hasDelta) {
		this.kind = kind;
		this.index = index;
		this.targets = targets;
		this.hasTarget = targets != null && targets.length > 0;
		this.target = hasTarget ? targets[0] : 0;
		this.amount = amount;
		this.hasAmount = hasAmount;
		this.delta = hasDelta ? delta : 1.0f;
		this.hasDelta = hasDelta;
	}

	/** True when there is a target to apply and this change was not applied before. */
	public boolean tryApply(boolean keepTarget) {
		if (consumed || !hasTarget)
			return false;
		if (!keepTarget)
			hasTarget = target != 0;
		return hasTarget;
	}

	public boolean hasTarget() {
		return hasTarget;
	}

	public int target() {
		return target;
	}

	public void setTarget(int value) {
		target = value;
		hasTarget = true;
	}

	public int targetAt(int i) {
		return targets != null && i < targets.length ? targets[i] : target;
	}

	public boolean hasAmount() {
		return hasAmount;
	}

	public int amount() {
		return amount;
	}

	public boolean hasDelta() {
		return hasDelta;
	}

	public float delta() {
		return delta;
	}

	public void consume() {
		consumed = true;
	}
}
