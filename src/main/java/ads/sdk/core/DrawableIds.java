/*
 * Exposes the app's placeholder drawable resource id as a constant for SDK code.
 */
package ads.sdk.core;

import com.talrirex.feiniao.R;

public class DrawableIds {
    public static final int placeholder = R.drawable.placeholder;
}
