/*
 * A TextView subclass that adds no behaviour. Its single constructor is the two-argument form that
 * layout inflation calls for views declared in XML.
 */
package drabelio.ap.com.toolkit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The SDK screens' text view.
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
