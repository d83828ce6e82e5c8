public final class Effect2 {
	public Effect2 previous;
	public Effect2 next;
	public int type;
	public int duration;
	public int remaining;
	public int bonus;

	/**
	 * Each type sets its own duration, and only type 1 has a bonus (4). Other types get 0 for
	 * both, and remaining always starts equal to duration.
	 */
	public Effect2(int type) {
		this.type = type;
		switch (type) {
		case 1:
			this.duration = 5;
			this.bonus = 4;
			break;
		case 2:
			this.duration = 50;
			this.bonus = 0;
			break;
		case 4:
			this.duration = 15;
			this.bonus = 0;
			break;
		case 8:
			this.duration = 25;
			this.bonus = 0;
			break;
		case 16:
			this.duration = 50;
			this.bonus = 0;
			break;
		case 32:
			this.duration = 50;
			this.bonus = 0;
			break;
		case 64:
			this.duration = 20;
			this.bonus = 0;
			break;
		case 128:
			this.duration = 40;
			this.bonus = 0;
		}

		this.remaining = this.duration;
	}
}
