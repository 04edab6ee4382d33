/*
 * Holds one item's level, index and text fields; a new item has index -1 and a null title.
 */
package DormeVio;

public final class ItemInfo
{
	public ItemInfo(){index=-1; title = null; price = "Price: 100$";code="373";label="";description="";}
	int level = 0;
	int index;
	
	String title;
	String label;
	String description;
	String price;
	String code;
}
