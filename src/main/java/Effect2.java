public final class Effect2 {
	public Effect2 previous;
	public Effect2 next;
	public int type;
	public int period;
	public int remaining;
	public int repeatsLeft;

	/**
	 * Each type sets its own period, and only type 1 repeats (4 more periods). Unlisted types get 0
	 * for both, and remaining always starts equal to period.
	 */
	public Effect2(int type) {
		this.type = type;
		switch (type) {
		case 1:
			this.period = 5;
			this.repeatsLeft = 4;
			break;
		case 2:
			this.period = 50;
			this.repeatsLeft = 0;
			break;
		case 4:
			this.period = 15;
			this.repeatsLeft = 0;
			break;
		case 8:
			this.period = 25;
			this.repeatsLeft = 0;
			break;
		case 16:
			this.period = 50;
			this.repeatsLeft = 0;
			break;
		case 32:
			this.period = 50;
			this.repeatsLeft = 0;
			break;
		case 64:
			this.period = 20;
			this.repeatsLeft = 0;
			break;
		case 128:
			this.period = 40;
			this.repeatsLeft = 0;
		}

		this.remaining = this.period;
	}
}
