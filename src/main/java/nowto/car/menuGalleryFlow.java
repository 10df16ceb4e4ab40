/*
 * A plain Gallery whose two-argument constructor lets a layout XML inflate it.
 */
package nowto.car;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

//主選單的圖示畫廊 (layout menu.xml 的 menu_icon)
public class menuGalleryFlow extends Gallery {
	public menuGalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
