/*
 * Holds one popup-menu entry: an image resource id, a description, and a lock flag that
 * PopMenuActivity treats as locked when it is non-zero.
 */
package delta.it.jcometapp;

public class PopMenu {
	public int lock;
	public int img;
	public String desc;

	public PopMenu(int img, String desc, int lock)
	{
		this.lock = lock;
		this.img=img;
		this.desc=desc;
	}

	public int getLock()
	{
		return this.lock;
	}

	public int getImg()
	{
		return this.img;
	}
	
	public String getDesc()
	{
		return this.desc;
	}


}
