import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite whose animation is a RectShape box and which holds child sprites. Children are placed
 * relative to the group's position and kept in priority order, lower drawn first; each child's
 * next is the one after it.
 */
public class Group extends Sprite {

	public static int[] EMPTY_BOUNDS = { 0, 0, 0, 0 };
	public int mask;
	private RectShape box;
	/** Set for a group made without a size: it measures as the union of its children. */
	private boolean fitsChildren;
	private Vector children = new Vector();

	/** Creates an empty box; the group measures as the union of its children. */
	public Group() {
		this(0, 0, 0, 0);
		fitsChildren = true;
	}

	/** Creates a box at x, y relative to the group's position, like a frame's bounds. */
	public Group(int x, int y, int w, int h) {
		this(new RectShape(x, y, w, h));
	}

	private Group(RectShape box) {
		super(new Animation(box));
		this.box = box;
	}

	/** Sets the fill of the group's box. */
	public void setColor(int[] color) {
		box.setColor(color);
	}

	/**
	 * Its own box, or for a group made without a size the union of its children's boxes, placed
	 * relative to its position.
	 */
	public int[] getScreenBox() {
		if (!fitsChildren || children.isEmpty()) return super.getScreenBox();
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int i = 0; i < children.size(); i++) {
			int[] child = ((Sprite) children.elementAt(i)).getScreenBox();
			left = Math.min(left, child[0]);
			top = Math.min(top, child[1]);
			right = Math.max(right, child[0] + child[2]);
			bottom = Math.max(bottom, child[1] + child[3]);
		}
		screenBox[0] = left + position[0];
		screenBox[1] = top + position[1];
		screenBox[2] = right - left;
		screenBox[3] = bottom - top;
		return screenBox;
	}

	/** The group's screen box, so a group can serve as an Animation frame. */
	public int[] getBounds() {
		return getScreenBox();
	}

	/** Adds a child after those of the same or a lower priority. */
	public void add(Sprite child) {
		int i = children.size();
		while (i > 0 && ((Sprite) children.elementAt(i - 1)).priority > child.priority) {
			i--;
		}
		insert(child, i);
	}

	/** Inserts a child at the index, or last when the index is past the end. */
	public void insert(Sprite child, int index) {
		if (index > children.size()) index = children.size();
		child.parent = this;
		children.insertElementAt(child, index);
		link();
	}

	/** Takes a child out of the group. */
	public void remove(Sprite child) {
		children.removeElement(child);
		link();
	}

	/** Links each child to the one after it through next, the last to none. */
	private void link() {
		for (int i = 0; i < children.size(); i++) {
			((Sprite) children.elementAt(i)).next = i + 1 < children.size() ? (Sprite) children.elementAt(i + 1) : null;
		}
	}

	public void clear() {
		children.removeAllElements();
	}

	public Sprite getFirstChild() {
		if (children.isEmpty()) return null;
		return (Sprite) children.elementAt(0);
	}

	/**
	 * Updates the group, then each child; a child whose update fails leaves the group. The
	 * children are copied first, since their callbacks may add or remove sprites.
	 */
	public boolean update(byte key) {
		if (!super.update(key)) return false;
		Sprite[] current = new Sprite[children.size()];
		children.copyInto(current);
		for (int i = 0; i < current.length; i++) {
			if (!current[i].update(key)) {
				remove(current[i]);
			}
		}
		return true;
	}

	/** Draws the box, then each child at the group's place. */
	public boolean draw(int x, int y, Graphics g) {
		boolean ok = anim.draw(g, x, y);
		for (int i = 0; i < children.size(); i++) {
			((Sprite) children.elementAt(i)).paintFrame(x, y, g);
		}
		return ok;
	}
}
