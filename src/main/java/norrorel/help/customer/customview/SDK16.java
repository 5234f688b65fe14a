/*
 * Static wrapper that runs a Runnable on a view's next animation frame.
 */
package norrorel.help.customer.customview;

import android.view.View;

public class SDK16 {
	public static void postOnAnimation(View v,Runnable r){
        v.postOnAnimation(r);
    }
}
