/**
 * A short animation on one lane of the battle field, kept in GameScreen's per-lane list. elapsed
 * counts the draws since it was added.
 */
public final class Effect {
	public Effect previous;
	public Effect next;
	public int type;
	public int x;
	public int lane;
	public int elapsed;

	public Effect(int type, int x, int lane) {
		this.type = type;
		this.x = x;
		this.lane = lane;
		this.elapsed = 0;
	}
}
